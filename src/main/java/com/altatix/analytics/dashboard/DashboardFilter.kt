/*
 * Pairs a filter id and label with a column, defaulting empty.
 */
package com.altatix.analytics.dashboard

data class DashboardFilter(
    val id: String = "",
    val column: String = "",
    val label: String = ""
)
