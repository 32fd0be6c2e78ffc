package com.altatix.analytics.dashboard

import com.altatix.analytics.chart.CardChart

/** One card: a query plus chart + layout. */
data class DashboardCard(
    val id: String = "",
    val title: String = "",
    /** Path of the backing query. */
    val source: String = "",
    /** The query's SQL. */
    val sql: String = "",
    /** Filter ids this card uses. */
    val params: List<String> = emptyList(),
    val chart: CardChart = CardChart(),
    val layout: CardLayout = CardLayout(),
)
