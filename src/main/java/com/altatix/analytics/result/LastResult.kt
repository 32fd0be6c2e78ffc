package com.altatix.analytics.result

import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

/**
 * A recorded last result.
 *
 * `columns` describes each column, `rows` holds the recorded cells, `more` flags that
 * further rows exist beyond the recorded ones, and `readAt` is the time the result was
 * read.
 */
data class LastResult(
    val columns: List<KeptColumn> = emptyList(),
    @JsonSetter(contentNulls = Nulls.SET)
    val rows: List<List<String?>> = emptyList(),
    val more: Boolean = false,
    val readAt: Long = 0L,
)
