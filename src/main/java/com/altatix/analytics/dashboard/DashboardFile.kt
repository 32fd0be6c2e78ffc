package com.altatix.analytics.dashboard

/** A stored dashboard with its id, path and version. */
data class DashboardFile(val id: String, val path: String, val version: String, val dashboard: Dashboard)
