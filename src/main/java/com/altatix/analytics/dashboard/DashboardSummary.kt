/*
 * Carries a dashboard's id, title and card count as plain values.
 */
package com.altatix.analytics.dashboard

data class DashboardSummary(val id: String, val title: String, val cards: Int)
