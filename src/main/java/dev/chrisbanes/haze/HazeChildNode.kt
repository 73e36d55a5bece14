/*
 * Resolves each blur setting of a HazeChildNode by falling back from the node's own value to its
 * style, then to the composition-local style.
 */
package dev.chrisbanes.haze

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.takeOrElse

fun HazeChildNode.resolveBackgroundColor(): Color =
    backgroundColor
        .takeOrElse { style.backgroundColor }
        .takeOrElse { compositionLocalStyle.backgroundColor }

fun HazeChildNode.resolveBlurRadius(): Dp =
    blurRadius
        .takeOrElse { style.blurRadius }
        .takeOrElse { compositionLocalStyle.blurRadius }

/**
 * An empty list counts as unset at each level, and the chain ends in an empty list.
 */
fun HazeChildNode.resolveTints(): List<HazeTint> =
    tints.takeIf { it.isNotEmpty() }
        ?: style.tints.takeIf { it.isNotEmpty() }
        ?: compositionLocalStyle.tints.takeIf { it.isNotEmpty() }
        ?: listOf()

fun HazeChildNode.resolveFallbackTint(): HazeTint =
    fallbackTint.takeIf { it.isSpecified }
        ?: style.fallbackTint.takeIf { it.isSpecified }
        ?: compositionLocalStyle.fallbackTint

/**
 * Values outside 0..1 count as unset, but the composition-local value is returned without that
 * check.
 */
fun HazeChildNode.resolveNoiseFactor(): Float =
    noiseFactor.takeIf { it in 0f..1f }
        ?: style.noiseFactor.takeIf { it in 0f..1f }
        ?: compositionLocalStyle.noiseFactor
