package com.altatix.analytics.store

/**
 * One kept item: its [id], the [path] it lives at, its [version], and the loaded [value].
 */
data class Kept<T>(val id: String, val path: String, val version: String, val value: T)
