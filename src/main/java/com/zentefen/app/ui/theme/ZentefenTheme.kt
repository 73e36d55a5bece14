/*
 * Defines the app's light and dark color sets and applies one of them to everything composed
 * inside ZentefenTheme. ZentefenTheme picks a set from darkTheme and paints the activity window with
 * its paper color. It then overrides three Material colors and provides the set through
 * LocalZentefenColors, with layout forced to right-to-left. ZentefenPhoneCanvas stands apart: it
 * measures its content at a fixed 390dp reference width and scales the result to whatever width it
 * receives.
 */
package com.zentefen.app.ui.theme

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Builds a color from an alpha byte and a 24-bit RGB value. */
fun ic(a: Int, rgb: Long): Color =
    Color((a.toLong() shl 24) or rgb)

/**
 * Arguments bind to ZentefenColors by position, so their order must follow its constructor. Colors
 * built with ic are fully opaque; the others carry their own alpha in the top byte.
 */
val LightZentefenColors = ZentefenColors(
    ic(0xFF, 0x00101828L),
    ic(0xFF, 0x00F8FBFFL),
    ic(0xFF, 0x00EAF2FFL),
    ic(0xFF, 0x00DFEAFFL),
    ic(0xFF, 0x0064748BL),
    Color(0x24345380),
    Color(0x3D224374),
    ic(0xFF, 0x002F6FEDL),
    ic(0xFF, 0x0079AFFFL),
    Color(0x1F2F6FED),
    Color(0x75FFFFFF),
    Color(0xB8FFFFFFL),
    ic(0xFF, 0x00F6F9FFL),
    Color(0xC7FFFFFFL),
    Color(0xFFFFFFFFL),
    Color(0x94FFFFFFL),
    Color(0xC2EFF7FFL),
    Color(0xEBFFFFFFL),
    Color(0x2B265CA9),
    false,
)

/**
 * Same order as the light set; ZentefenTheme picks this one when darkTheme is true.
 */
val DarkZentefenColors = ZentefenColors(
    ic(0xFF, 0x00F3F7FFL),
    ic(0xFF, 0x00091527L),
    ic(0xFF, 0x000B1C33L),
    ic(0xFF, 0x00142B4AL),
    ic(0xFF, 0x00A7B7CEL),
    Color(0x21AACDF7),
    Color(0x3BB4D6FB),
    ic(0xFF, 0x006CA8FFL),
    ic(0xFF, 0x009BC5FFL),
    Color(0x265097FF),
    Color(0x7A0C2038),
    Color(0xC70C2038L),
    ic(0xFF, 0x0010243EL),
    Color(0x2EBCDEFF),
    Color(0x42E0F0FF),
    Color(0x94102743L),
    Color(0xD10D213AL),
    Color(0x42CDE7FF),
    Color(0x57000000),
    true,
)

/**
 * Defaults to the light set, so reading it outside ZentefenTheme yields light colors.
 */
val LocalZentefenColors = staticCompositionLocalOf { LightZentefenColors }

/**
 * Lays the content out on a 390dp-wide reference canvas and scales it to fill the
 * available width.
 */
@Composable
fun ZentefenPhoneCanvas(
    content: @Composable () -> Unit,
) {
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart) {
                content()
            }
        },
        measurePolicy = remember {
            MeasurePolicy { measurables, constraints ->
                val referenceWidth = 390.dp.roundToPx()
                val maxWidth = constraints.maxWidth
                val maxHeight = constraints.maxHeight
                // Example at density 3: referenceWidth is 1170px, so a 1080px maxWidth gives a
                // scale of about 0.923, and an unbounded width gives a scale of 1.
                val width = if (maxWidth == Constraints.Infinity) referenceWidth else maxWidth
                val scale = width.toFloat() / referenceWidth
                // Height is expressed in reference units so that it fills the real height once
                // scaled. For instance, 2340px / 0.923 ≈ 2535. coerceAtLeast(1) keeps the fixed
                // constraint positive.
                val height = if (maxHeight == Constraints.Infinity) {
                    844.dp.roundToPx()
                } else {
                    (maxHeight / scale).toInt().coerceAtLeast(1)
                }
                // The content lambda always emits a single Box, so first() has exactly one
                // measurable.
                val placeable = measurables.first().measure(
                    Constraints.fixed(referenceWidth, height),
                )
                layout(
                    width = width,
                    height = if (maxHeight == Constraints.Infinity) (height * scale).toInt() else maxHeight,
                ) {
                    // The layer scales drawing around the top-left corner without changing the
                    // child's measured size, which stays at the reference size.
                    placeable.placeWithLayer(0, 0) {
                        scaleX = scale
                        scaleY = scale
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
                }
            }
        },
    )
}

@Composable
fun ZentefenTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkZentefenColors else LightZentefenColors
    val colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after every committed composition, so the window background follows
        // theme changes. A context that is not an Activity leaves the window untouched.
        SideEffect {
            val window = (view.context as? Activity)?.window
            window?.setBackgroundDrawable(ColorDrawable(colors.paper.toArgb()))
        }
    }
    MaterialTheme(
        colorScheme = colorScheme.copy(
            background = colors.paper,
            surface = colors.paper,
            onSurface = colors.ink,
        ),
    ) {
        CompositionLocalProvider(
            LocalZentefenColors provides colors,
            LocalLayoutDirection provides LayoutDirection.Rtl,
        ) {
            content()
        }
    }
}
