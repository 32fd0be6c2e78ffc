package com.altatix.analytics.dashboard

/**
 * Defaults give a card 6 columns wide and 4 rows high at 0, 0.
 */
data class CardLayout(
    val x: Int = 0,
    val y: Int = 0,
    /** Width in grid columns. */
    val w: Int = 6,
    /** Height in grid rows. */
    val h: Int = 4,
)
