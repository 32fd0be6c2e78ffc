/*
 * Holds a dashboard's title, cards and filters, and its version defaults to VERSION when none is
 * given.
 */
package com.altatix.analytics.dashboard

/** A dashboard: cards plus filters. */
data class Dashboard(
    val version: Int = VERSION,
    val title: String = "",
    val cards: List<DashboardCard> = emptyList(),
    val filters: List<DashboardFilter> = emptyList(),
) {
    companion object {
        const val VERSION = 1
    }
}
