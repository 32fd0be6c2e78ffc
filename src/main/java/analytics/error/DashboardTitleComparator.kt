package analytics.error

import com.altatix.analytics.dashboard.DashboardSummary

/** Orders dashboard summaries by their lower-cased titles. */
internal class DashboardTitleComparator : Comparator<DashboardSummary> {
    /**
     * Titles differing only in case compare equal, so the stable sort keeps their read order.
     */
    override fun compare(a: DashboardSummary, b: DashboardSummary): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
