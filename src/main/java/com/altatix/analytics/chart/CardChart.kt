package com.altatix.analytics.chart

/** How a card's data is drawn: kind, channel mapping, and optional mark overrides. */
data class CardChart(
    val kind: String = "bar",
    val x: String? = null,
    val y: List<String> = emptyList(),
    val series: String? = null,
    /** Per-column mark override ("line"/"area"/"bar"/"scatter"). */
    val marks: Map<String, String> = emptyMap(),
    val panels: Boolean = false,
    val stacked: Boolean = false,
) {
    companion object {
        /**
         * Values kind may take; the default "bar" is one of them.
         */
        val KINDS = setOf("line", "area", "bar", "row", "pie", "scatter", "number", "table")
        /**
         * Values a marks entry may take; each is also in KINDS.
         */
        val MARKS = setOf("line", "area", "bar", "scatter")
    }
}
