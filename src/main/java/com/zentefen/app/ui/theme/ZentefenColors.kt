/*
 * Holds one palette of Compose colors for surfaces, accents and glass layers, along with a flag
 * marking whether the palette is dark. It also offers a blend between any two colors.
 */
package com.zentefen.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Being a data class, two palettes with the same colors and flag compare equal, and copy can
 * derive a variant.
 */
data class ZentefenColors(
    // ─── Surfaces ─────────────────────────────────────────────────────
    val ink: Color,
    val paper: Color,
    val paper2: Color,
    val paper3: Color,
    val muted: Color,
    val line: Color,
    val lineStrong: Color,

    // ─── Accents ──────────────────────────────────────────────────────
    val accent: Color,
    val accent2: Color,
    val accentSoft: Color,

    // ─── Glass tokens ─────────────────────────────────────────────────
    val glass: Color,
    val glassThick: Color,
    val glassOpaque: Color,
    val glassEdge: Color,
    val glassHighlight: Color,
    val glassFunctional: Color,
    val glassFunctionalDeep: Color,
    val glassRim: Color,
    val glassCast: Color,

    val isDark: Boolean,
) {
    /**
     * Delegates to Compose lerp: a t of 0 gives a, 1 gives b, and 0.5 gives a color halfway
     * between them.
     */
    fun mix(a: Color, b: Color, t: Float): Color = lerp(a, b, t)

    // Derived tokens: a deeper accent, softer ink, warning reds and warm copper.
    val accentDeep: Color get() = mix(accent, ink, 0.3f)
    val inkSoft: Color get() = mix(ink, muted, 0.5f)
    val chipBg: Color get() = accentSoft
    val cardSoft: Color get() = glassThick
    val red: Color get() = if (isDark) Color(0xFFFF7A7A) else Color(0xFFD13B3B)
    val redSoft: Color get() = red.copy(alpha = 0.12f)
    val copper: Color get() = if (isDark) Color(0xFFE0A070) else Color(0xFFA8612F)
}
