package com.altatix.analytics.result

/**
 * One column of a recorded last result: its name, its type, and its kind.
 * `kind` defaults to `"text"`.
 */
data class KeptColumn(
    val name: String = "",
    val type: String = "",
    val kind: String = "text",
)
