/*
 * Describes a question by title, text, source, SQL with parameters, chart and an optional
 * aggregate query.
 */
package com.altatix.analytics.question

import com.altatix.analytics.chart.CardChart
import com.altatix.dataengineering.read.AggregateQuery

data class Question(
    val version: Int = VERSION,
    val title: String = "",
    val description: String = "",
    val source: String = "",
    val sql: String = "",
    val params: List<String> = emptyList(),
    val chart: CardChart = CardChart("table"),
    val query: AggregateQuery? = null
) {
    companion object {

        /**
         * Default for version when a Question is built without one.
         */
        const val VERSION = 1
    }
}
