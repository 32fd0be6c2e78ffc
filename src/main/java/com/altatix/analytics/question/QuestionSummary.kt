/*
 * Carries a question's id, title, description, source and chart, without SQL or query.
 */
package com.altatix.analytics.question

import com.altatix.analytics.chart.CardChart

data class QuestionSummary(
    val id: String,
    val title: String,
    val description: String,
    val source: String,
    val chart: CardChart
)
