/*
 * Draws pulsing placeholder blocks that stand in for content while a screen loads. rememberPulse
 * drives one animated factor, SkeletonBlock combines it with a colour from LocalZentefenColors, and
 * the screen-shaped composables arrange those blocks inside GlassSurface containers.
 * SkeletonScreen is the outer shell that stacks whichever of these shapes a caller passes in.
 */
package com.zentefen.app.ui.components

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.zentefen.app.ui.theme.LocalZentefenColors

// § Loading states — muted block placeholders that mirror their screen's real
// shape while content loads. Each block pulses its alpha between 0.42 and 1.

private const val PULSE_MS = 1100

@Composable
private fun rememberPulse(): Float {
    // Every SkeletonBlock calls this function, so each block owns its own transition rather than
    // sharing one clock.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Remembered so the same Easing instance survives recomposition. The curve t*t starts slowly
    // and speeds up: halfway through (550 ms) the eased fraction is 0.25, giving 0.42 + 0.58 ×
    // 0.25 ≈ 0.565.
    val easing = remember { Easing { t -> t * t } }
    // Reverse mode plays each cycle backwards after the forward pass, so one full cycle is 2 ×
    // 1100 ms. The value is read here during composition, and a composable that returns a value
    // has no restart scope of its own, so the caller recomposes on each frame.
    return transition.animateFloat(
        initialValue = 0.42f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = PULSE_MS, easing = easing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeletonPulse",
    ).value
}

/** The single muted block every skeleton is built from. */
@Composable
fun SkeletonBlock(
    modifier: Modifier = Modifier,
    alpha: Float = 0.42f,
    cornerRadius: Int = 12,
    shape: Shape = RoundedCornerShape(cornerRadius.dp),
) {
    // The block colour comes from the theme's paper2, read from the composition local at the call
    // site.
    val colors = LocalZentefenColors.current
    val pulse = rememberPulse()
    // The shape parameter defaults from cornerRadius, so cornerRadius has no effect when a caller
    // supplies its own shape. With the default alpha, the layer alpha runs from 0.42 × 0.42 ≈ 0.18
    // up to 0.42.
    Box(
        modifier = modifier
            .clip(shape)
            .graphicsLayer { this.alpha = alpha * pulse }
            .background(colors.paper2),
    )
}

/** Circular variant. */
@Composable
fun SkeletonCircle(modifier: Modifier = Modifier, size: Int = 40, alpha: Float = 0.42f) {
    // size() fixes both width and height, and CircleShape replaces the rounded-corner default.
    SkeletonBlock(
        modifier = modifier.size(size.dp),
        alpha = alpha,
        shape = CircleShape,
    )
}

// ── Screen-shaped skeletons ───────────────────────────────────────

@Composable
fun SkeletonProjectRow(modifier: Modifier = Modifier) {
    // A single 14 dp bar filling the surface's width, the same content as the pack, order and
    // balance placeholders.
    GlassSurface(modifier = modifier.fillMaxWidth(), cornerRadius = 20f) {
        SkeletonBlock(modifier = Modifier.fillMaxWidth().height(14.dp), cornerRadius = 5)
    }
}

@Composable
fun SkeletonPackCard(modifier: Modifier = Modifier) {
    GlassSurface(modifier = modifier.fillMaxWidth(), cornerRadius = 20f) {
        SkeletonBlock(modifier = Modifier.fillMaxWidth().height(14.dp), cornerRadius = 5)
    }
}

@Composable
fun SkeletonOrderRow(modifier: Modifier = Modifier) {
    GlassSurface(modifier = modifier.fillMaxWidth(), cornerRadius = 20f) {
        SkeletonBlock(modifier = Modifier.fillMaxWidth().height(14.dp), cornerRadius = 5)
    }
}

@Composable
fun SkeletonAccountBlock(modifier: Modifier = Modifier) {
    // Two identical surfaces separated by a 10 dp gap.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20f) {
            SkeletonBlock(modifier = Modifier.fillMaxWidth().height(14.dp), cornerRadius = 5)
        }
        GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20f) {
            SkeletonBlock(modifier = Modifier.fillMaxWidth().height(14.dp), cornerRadius = 5)
        }
    }
}

@Composable
fun SkeletonSettingsBody(modifier: Modifier = Modifier) {
    // Two label-plus-surface sections separated by 22 dp.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        repeat(2) {
            // The gap between label and surface comes from the explicit 9 dp Spacer, so the
            // arrangement spacing here is zero.
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // The short bar covers 22% of the width, e.g. about 79 dp in a 360 dp row.
                SkeletonBlock(modifier = Modifier.fillMaxWidth(0.22f).height(11.dp), cornerRadius = 5)
                Spacer(modifier = Modifier.height(9.dp))
                GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20f) {
                    SkeletonBlock(modifier = Modifier.fillMaxWidth().height(14.dp), cornerRadius = 5)
                }
            }
        }
    }
}

@Composable
fun SkeletonBalanceCard(modifier: Modifier = Modifier) {
    GlassSurface(modifier = modifier.fillMaxWidth(), cornerRadius = 20f) {
        SkeletonBlock(modifier = Modifier.fillMaxWidth().height(14.dp), cornerRadius = 5)
    }
}

/**
 * Full-screen shell that stacks the given skeleton blocks at the top.
 */
@Composable
fun SkeletonScreen(
    modifier: Modifier = Modifier,
    blocks: @Composable () -> Unit,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each top-level child that blocks() emits becomes a child of this Column, so consecutive
        // placeholders are 10 dp apart inside the 16 dp side and 18 dp top/bottom padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            blocks()
        }
    }
}
