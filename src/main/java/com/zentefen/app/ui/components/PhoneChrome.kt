/*
 * Composables for shared screen chrome, all coloured from LocalZentefenColors. PhoneScreen is the
 * root. It paints a vertical paper gradient with three accent glows and lays the caller's content
 * in a column below the status bar. An overlay box sits above the nav bar, and the whole tree gets
 * one HazeState through LocalAppHaze. The top bars fix their height at 48dp with leading and
 * trailing slots. The chevrons, label, kebab and plus button are small fixed-size pieces placed
 * inside these bars or screens.
 */
package com.zentefen.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentefen.app.ui.theme.JBM
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.Vazir
import com.zentefen.app.ui.theme.ScreenTitle

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze

/**
 * Shared screen chrome: background scene, top bars, chevrons, labels and small buttons.
 *
 * Touch targets are kept at 48dp.
 */

/** Warm-paper gradient scene hosting the screen content and an overlay layer. */
@Composable
fun PhoneScreen(
    modifier: Modifier = Modifier,
    paddingH: Int = 20,
    overlay: (@Composable BoxScope.() -> Unit) = {}, // drawn above the content, inset from the navigation bar
    top: (@Composable ColumnScope.() -> Unit)? = null, // fixed top bar above the content
    bottom: (@Composable BoxScope.() -> Unit)? = null, // overlay pieces under the names screens pass
    bottomBar: (@Composable BoxScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Read once per composition, so the gradient and glows redraw when the provided palette
    // changes.
    val colors = LocalZentefenColors.current
    // Shared blur source for glass surfaces further down the tree.
    val hazeState = remember { HazeState() }
    // Both the content column and the overlay box sit inside this provider, so either can read the
    // same hazeState.
    CompositionLocalProvider(LocalAppHaze provides hazeState) {
        // Children stack in declaration order, so the overlay box, declared second, is drawn above
        // the background and content.
        Box(modifier.fillMaxSize()) {
            // The overlay box is outside this box, so its contents are not part of the area
            // registered with haze(hazeState).
            Box(
                Modifier
                    .fillMaxSize()
                    .haze(hazeState)
                    .background(
                        Brush.verticalGradient(
                            listOf(colors.paper.mix(colors.accent, 0.012f), colors.paper, colors.paper.mix(colors.paper2, 0.12f))
                        )
                    )
                    .drawBehind {
                        // Soft accent radial glows layered over the background.
                        drawRect(
                            Brush.radialGradient(
                                colors = listOf(colors.accent2.copy(alpha = if (colors.isDark) 0.1f else 0.24f), Color.Transparent),
                                center = Offset(size.width * 0.9f, size.height * 0.05f),
                                radius = 220.dp.toPx(),
                            )
                        )
                        // Second glow sits on the left edge, 56% down, and is lighter than the
                        // others because accent2 is blended 35% towards white first. On an
                        // 800px-tall screen its centre is (0, 448).
                        drawRect(
                            Brush.radialGradient(
                                colors = listOf(colors.accent2.mix(Color.White, 0.35f).copy(alpha = if (colors.isDark) 0.08f else 0.23f), Color.Transparent),
                                center = Offset(0f, size.height * 0.56f),
                                radius = 250.dp.toPx(),
                            )
                        )
                        // Third glow mirrors the first near the bottom right. On a 400×800px
                        // screen the first centre is (360, 40) and this one is (360, 768), both
                        // with a 220dp radius.
                        drawRect(
                            Brush.radialGradient(
                                colors = listOf(colors.accent2.copy(alpha = if (colors.isDark) 0.07f else 0.16f), Color.Transparent),
                                center = Offset(size.width * 0.9f, size.height * 0.96f),
                                radius = 220.dp.toPx(),
                            )
                        )
                    }
            ) {
                // Content starts below the status bar, with an extra 18dp at the top.
                Column(
                    Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(horizontal = paddingH.dp, vertical = 0.dp)
                        .padding(top = 18.dp),
                ) {
                    top?.invoke(this)
                    content()
                }
            }
            // The overlay's layout box excludes the navigation bar so bottom-pinned
            // elements do not sit behind it.
            Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)) {
                overlay()
                bottom?.invoke(this)
                bottomBar?.invoke(this)
            }
        }
    }
}

/** Linear blend of the RGB channels towards [other]; keeps this color's alpha. */
fun Color.mix(other: Color, t: Float) = Color(
    red = red + (other.red - red) * t,
    green = green + (other.green - green) * t,
    blue = blue + (other.blue - blue) * t,
    alpha = alpha,
)

/** [a] blended towards [b] by [t]. */
@JvmName("mixOf")
fun mix(a: Color, b: Color, t: Float) = a.mix(b, t)

/** Title with optional leading and trailing slots. */
@Composable
fun ScreenTop(title: String? = null, trailing: (@Composable () -> Unit)? = null, leading: (@Composable () -> Unit)? = null) {
    // Fixed 48dp height keeps the row aligned with the 48dp touch targets used by Kebab and
    // BigPlusButton.
    Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
        leading?.invoke()
        // The title follows leading directly. The weighted spacer then pushes trailing to the far
        // edge, so trailing stays at the end even when the title is null.
        if (title != null) Text(
            title,
            color = LocalZentefenColors.current.ink,
            style = ScreenTitle,
        )
        // Takes all leftover width; with no leading, title or trailing, the row is just empty
        // space.
        Spacer(Modifier.weight(1f))
        trailing?.invoke()
    }
}

/** Centered-title top bar. */
@Composable
fun ScreenTopCentered(end: (@Composable () -> Unit)? = null, start: (@Composable () -> Unit)? = null, center: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
        // A missing side is replaced by a 48dp spacer. The two equal-weight spacers split the
        // leftover width evenly, so center lands in the middle only when start and end are the
        // same width.
        if (start != null) start() else Spacer(Modifier.width(48.dp))
        Spacer(Modifier.weight(1f))
        center()
        Spacer(Modifier.weight(1f))
        if (end != null) end() else Spacer(Modifier.width(48.dp))
    }
}

/**
 * Draws a downward V across an 11×7dp canvas, from the top corners (inset 1px) to the bottom
 * middle.
 */
@Composable
fun ChevronDown(color: Color) = Canvas(Modifier.size(width = 11.dp, height = 7.dp)) {
    // Size is in pixels here, so the 1f insets on the next line are 1px, not 1dp.
    val w = size.width; val h = size.height
    val path = Path().apply { moveTo(1f, 1f); lineTo(w/2f, h-1f); lineTo(w-1f, 1f) }
    drawPath(path, color, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
}

/**
 * Left-pointing counterpart on a 6×11dp canvas, from the right corners (inset 1px) to the left
 * middle.
 */
@Composable
fun ChevronLeft(color: Color) = Canvas(Modifier.size(width = 6.dp, height = 11.dp)) {
    val w = size.width; val h = size.height
    // Round caps plus the 1.6dp stroke give the tips the same soft look as ChevronDown.
    val path = Path().apply { moveTo(w-1f, 1f); lineTo(1f, h/2f); lineTo(w-1f, h-1f) }
    drawPath(path, color, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
}

/** Small mono text label. */
@Composable
fun MonoLabel(text: String) {
    // Uses the muted palette colour, so labels read as secondary text.
    val colors = LocalZentefenColors.current
    // Text direction is forced to LTR, so the label reads left to right even in a right-to-left
    // layout.
    Text(
        text, color = colors.muted,
        style = TextStyle(fontFamily = JBM, fontSize = 9.sp, fontWeight = FontWeight.W400, textDirection = TextDirection.Ltr)
    )
}

/** 3-dot kebab glyph centered in a 48dp box. */
@Composable
fun Kebab(color: Color, modifier: Modifier = Modifier) {
    // The 48dp box is the touch area; the caller's modifier is applied before the size, so clicks
    // attach to this full box.
    Box(modifier.size(48.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Each dot is 2dp with 1dp padding above and below, so the stack is 3 × 4 = 12dp tall,
            // centred in the 48dp box.
            repeat(3) { Box(Modifier.padding(vertical = 1.dp).size(2.dp).clip(RoundedCornerShape(2.dp)).background(color)) }
        }
    }
}

/** Round glass "+" button.
 *
 * [onClick] defaults to a no-op. [description] is the content description
 * for accessibility; null sets none.
 */
@Composable
fun BigPlusButton(onClick: () -> Unit = {}, description: String? = null) {
    val colors = LocalZentefenColors.current
    // Size, click handler and semantics are chained on the GlassSurface modifier. The semantics
    // block only assigns contentDescription when description is non-null.
    GlassSurface(Modifier.size(48.dp).noRippleClick(onClick = onClick).semantics { if (description != null) contentDescription = description }, 24f) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The glyph is text in the Vazir font at weight 300, centred by the surrounding
            // full-size box.
            Text("＋", color = colors.ink, style = TextStyle(fontFamily = Vazir, fontSize = 26.sp, fontWeight = FontWeight.W300))
        }
    }
}
