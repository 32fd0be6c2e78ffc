package analytics.error

import analytics.sql.SqlStatementChecker
import com.altatix.analytics.chart.CardChart
import com.altatix.datasource.query.StatementKind

/**
 * The checks a board body has to pass before it is worth trying: a connection named, a single
 * read-only statement, a chart it can actually draw. Each names the thing the caller sent and the
 * shape it must take.
 */
object AnalyticsRequestValidator {

    fun requireConnectionName(value: String, field: String): String {
        val trimmed = value.trim()
        // A name of only whitespace trims to empty and is refused.
        if (trimmed.isEmpty()) throw AnalyticsException(422, "ANALYTICS_REQUEST", "A $field names the connection it reads.")
        return trimmed
    }

    fun requireReadOnlySql(value: String, field: String): String {
        val trimmed = value.trim()
        // A statement that cannot be parsed counts as not read-only.
        val parsed = runCatching { SqlStatementChecker.check(trimmed) }.getOrNull()
        // An empty statement is refused even if the checker parses it. Only a READ kind passes, so
        // anything else the checker reports is refused too.
        if (trimmed.isEmpty() || parsed == null || parsed.kind != StatementKind.READ) {
            throw AnalyticsException(
                422,
                "ANALYTICS_REQUEST",
                "A $field reads with one SELECT; a statement that changes data cannot be kept as one.",
            )
        }
        // Callers get the trimmed text back.
        return trimmed
    }

    fun validateChart(chart: CardChart, field: String): CardChart {
        if (chart.kind !in CardChart.KINDS) {
            throw AnalyticsException(422, "ANALYTICS_REQUEST", "A $field is drawn as one of ${CardChart.KINDS.joinToString()}.")
        }
        // Only the values of marks are checked; its keys pass through as sent.
        if (chart.marks.values.any { it !in CardChart.MARKS }) {
            throw AnalyticsException(422, "ANALYTICS_REQUEST", "A measure is drawn as one of ${CardChart.MARKS.joinToString()}.")
        }
        return chart
    }
}
