package com.zentefen.app.ui.art

/** The whole illustration: a coordinate space plus strokes and labels. */
data class ArtSpecData(
    val vbW: Float,
    val vbH: Float,
    val paths: List<ArtPath>,
    val texts: List<ArtText> = emptyList(),
)
