/*
 * Holds only a title for a dashboard, defaulting to empty.
 */
package com.altatix.analytics.dashboard

data class NewDashboard(val title: String = "")
