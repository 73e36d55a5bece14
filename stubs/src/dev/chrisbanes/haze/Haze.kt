/*
 * Stand-in for the Haze blur library (not served by any registry): only the members this app
 * calls. Modifier.haze marks a source area and draws nothing extra; no blur is applied, so the
 * glass surfaces render as their plain fills.
 */
package dev.chrisbanes.haze

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Shared source state between a haze area and the surfaces drawn over it. */
class HazeState

/** Marks this node as the area behind the glass surfaces; a plain pass-through here. */
fun Modifier.haze(state: HazeState): Modifier = this

/** A tint drawn over blurred content. */
data class HazeTint(val color: Color = Color.Unspecified) {
    val isSpecified: Boolean get() = color != Color.Unspecified
}

/** Blur settings with unset defaults, resolved by the HazeChildNode helpers. */
data class HazeStyle(
    val backgroundColor: Color = Color.Unspecified,
    val blurRadius: Dp = Dp.Unspecified,
    val tints: List<HazeTint> = emptyList(),
    val fallbackTint: HazeTint = HazeTint(),
    val noiseFactor: Float = -1f,
)

/** One glass surface's own settings, its style and the composition-local style. */
class HazeChildNode(
    var backgroundColor: Color = Color.Unspecified,
    var blurRadius: Dp = Dp.Unspecified,
    var tints: List<HazeTint> = emptyList(),
    var fallbackTint: HazeTint = HazeTint(),
    var noiseFactor: Float = -1f,
    var style: HazeStyle = HazeStyle(),
    var compositionLocalStyle: HazeStyle = HazeStyle(),
)
