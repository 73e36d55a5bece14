/*
 * Draws the project library's empty state: a rounded dot-grid board with layered line art and a
 * pulsing accent dot, a centred right-to-left title and subtitle, three numbered step rows and a
 * camera button that calls onCamera. PhoneScreen hosts the page, with a floating bottom nav fixed
 * on the LIBRARY destination that forwards taps to onNav. Every colour comes from
 * LocalZentefenColors, read once at the top of each composable. The body sits inside FlexScroll, so
 * it scrolls when it is taller than the screen.
 */
package com.zentefen.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ui.art.ArtPath
import com.zentefen.app.ui.art.ArtSpecs
import com.zentefen.app.ui.art.ArtCanvas
import com.zentefen.app.ui.art.drawDotGrid
import com.zentefen.app.ui.components.FloatingBottomNav
import com.zentefen.app.ui.components.FlexScroll
import com.zentefen.app.ui.components.NavDest
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.PrimaryButton
import com.zentefen.app.ui.components.ScreenTop
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.JBM
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.Vazir

@Composable
fun EmptyLibraryScreen(onCamera: () -> Unit, onNav: (NavDest) -> Unit) {
    val c = LocalZentefenColors.current
    // The bottom slot pins the nav to bottom centre, inset 12 dp on the sides and bottom.
    PhoneScreen(
        bottom = { FloatingBottomNav(NavDest.LIBRARY, onNav, Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) },
    ) {
        // The second argument is an empty lambda, so that ScreenTop action does nothing on this
        // screen.
        ScreenTop("پروژه‌ها", {})
        FlexScroll {
            Spacer(Modifier.height(12.dp))

            // schematic-board hero
            val boardShape = RoundedCornerShape(30.dp)
            // The clip keeps the dot grid inside the 30 dp corners. The 1 dp outline uses the same
            // radius, so it follows the clipped edge.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(210.dp)
                    .clip(boardShape)
                    .drawBehind {
                        // drawBehind paints before the children, so the grid and border sit under
                        // the art.
                        drawDotGrid(c.line)
                        drawRoundRect(c.line, cornerRadius = CornerRadius(30.dp.toPx()), style = Stroke(1.dp.toPx()))
                    }
            ) {
                // All three canvases share the same viewBox size, modifier and centre alignment,
                // so their layers overlay exactly.
                val aw = ArtSpecs.emptyArt.vbW; val ah = ArtSpecs.emptyArt.vbH
                ArtCanvas(Modifier.align(Alignment.Center).size(280.dp, 240.dp), aw, ah, c.ink, ArtSpecs.emptyArt.paths)
                // The accent cross is two 28-unit strokes: x 89 to 117 along y 133, and y 119 to
                // 147 along x 103. They meet at (103, 133).
                ArtCanvas(Modifier.align(Alignment.Center).size(280.dp, 240.dp), aw, ah, c.accent, listOf(ArtPath("M89 133h28M103 119v28", 2f)))
                // The circle path is drawn in the accent colour at 35% alpha, so it reads as a
                // faint ring under the brighter cross.
                ArtCanvas(Modifier.align(Alignment.Center).size(280.dp, 240.dp), aw, ah, c.accent.copy(0.35f), listOf(ArtPath(ArtSpecs.emptyArtCircle)))
                val pulse = rememberInfiniteTransition(label = "pulse")
                // p runs linearly from 0 to 1 every 2000 ms, then restarts at 0. p is only read
                // inside drawBehind, so each frame only triggers a redraw.
                val p by pulse.animateFloat(0f, 1f, infiniteRepeatable(tween(2000, easing = LinearEasing)), label = "pt")
                // pulse dot
                Box(
                    Modifier.align(Alignment.TopEnd).absoluteOffset(34.dp, 88.dp).size(10.dp).drawBehind {
                        // The halo grows while it fades. With the 10 dp box, p = 0 gives radius 5
                        // dp at alpha 0.35, p = 0.5 gives 12 dp at 0.175, and p = 1 gives 19 dp at
                        // alpha 0. Because it is invisible at the end, the jump back to 0 does not
                        // show.
                        drawCircle(c.accent.copy(alpha = 0.35f * (1f - p)), radius = size.width / 2f + 14.dp.toPx() * p)
                        // The solid core is drawn after the halo so it stays on top at full
                        // accent.
                        drawCircle(c.accent, radius = size.width / 2f)
                    }
                )
            }

            Spacer(Modifier.height(12.dp))
            // The full-width Box centres the text. TextDirection.Rtl is set explicitly for the
            // Persian copy.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    "هنوز پروژه‌ای نیست",
                    color = c.ink,
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W700, fontSize = 19.sp, textDirection = TextDirection.Rtl),
                )
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The fixed 270 dp width forces the subtitle to wrap into a narrow centred block.
                // Its 19.8 sp line height is 1.65 × the 12 sp font size.
                Text(
                    "اولین اسکچ را ثبت کن؛ عکس اصلی و خروجی‌ها اینجا کنار هم می‌مانند.",
                    color = c.muted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.width(270.dp),
                    style = TextStyle(
                        fontFamily = Vazir, fontWeight = FontWeight.W400, fontSize = 12.sp,
                        textDirection = TextDirection.Rtl, lineHeight = 19.8.sp,
                    ),
                )
            }

            Spacer(Modifier.height(14.dp))
            // The three step rows are spaced 6 dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                EmptyStep("01", "عکس واضح و مستقیم از اسکچ")
                EmptyStep("02", "بررسی خودکار لوله‌ها و اتصالات")
                EmptyStep("03", "خروجی PDF، PNG یا SVG")
            }

            Spacer(Modifier.height(12.dp))
            // onCamera is reached only through this button.
            PrimaryButton("عکس‌برداری از اولین اسکچ", onCamera, Modifier.fillMaxWidth(), ZentefenIcons.camera)
            Spacer(Modifier.height(76.dp))
        }
    }
}

/**
 * Renders one step row: a 28 dp circular badge holding the step number, followed by the step
 * label.
 */
@Composable
private fun EmptyStep(number: String, text: String) {
    val c = LocalZentefenColors.current
    // The clip comes before the background and the border, so both stay inside the 16 dp corners.
    // The padding comes last, so it insets only the badge and label, not the fill. heightIn keeps
    // each row at least 48 dp tall even when its label is short.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(c.paper.copy(alpha = 0.86f))
            .drawBehind { drawRoundRect(c.line, cornerRadius = CornerRadius(16.dp.toPx()), style = Stroke(1.dp.toPx())) }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(c.accentSoft), contentAlignment = Alignment.Center) {
            // The step number is set in JBM, not Vazir, in the accent colour.
            Text(number, color = c.accent, style = TextStyle(fontFamily = JBM, fontWeight = FontWeight.W600, fontSize = 10.sp))
        }
        Spacer(Modifier.width(10.dp))
        Text(text, color = c.ink, style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W700, fontSize = 11.sp))
    }
}
