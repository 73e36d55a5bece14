/*
 * Holds one saved project's display data, with optional photo and result-image references whose
 * presence the two derived flags report.
 */
package com.zentefen.app

data class ZentefenProject(
    val id: Int,
    val name: String,
    val stamp: String,          // dateline, e.g. "07 JUN · 14:02" (see stampNow)
    val recent: String,
    val spec: Int,
    val thisWeek: Boolean,      // saved this week vs earlier
    val isFinal: Boolean,
    val photo: String? = null,
    val resultImage: String? = null,
) {
    /**
     * Only null counts as absent, so an empty string still gives true.
     */
    val hasPhoto: Boolean get() = photo != null
    val hasResultImage: Boolean get() = resultImage != null
}
