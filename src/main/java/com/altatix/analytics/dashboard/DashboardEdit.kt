package com.altatix.analytics.dashboard

/** Partial update of a dashboard. */
data class DashboardEdit(
    val title: String? = null,
    val filters: List<DashboardFilter>? = null,
    val layouts: Map<String, CardLayout>? = null,
)
