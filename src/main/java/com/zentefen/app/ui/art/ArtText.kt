package com.zentefen.app.ui.art

/** A text label, in the spec's viewBox coordinates. */
data class ArtText(
    val x: Float,
    val y: Float,
    val s: String,
    val size: Float = 10f,
    val alpha: Float = 1f,
)
