package com.zentefen.app.ui.art

/** One stroked path, in the spec's viewBox coordinates. */
data class ArtPath(
    val d: String,
    val width: Float = 1.5f,
    val dash: List<Float>? = null,
    val alpha: Float = 1f,
)
