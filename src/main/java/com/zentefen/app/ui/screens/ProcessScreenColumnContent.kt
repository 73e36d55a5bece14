/*
 * Renders the body of the processing screen inside a column. It shows a large percent readout, the
 * stage text and a running mm:ss clock, a warning callout when the stage failed, an animated
 * preview card, and three step rows. Past the header, the layout is driven by the single progress
 * value read from State, and each new value re-evaluates the thresholds that fade the sample
 * sketch, reveal the overlay drawing and advance the steps. The shared InfiniteTransition moves a
 * scanner line over the card. A tap anywhere on the card calls skip.
 */
package com.zentefen.app.ui.screens

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ZentefenProject
import com.zentefen.app.digits
import com.zentefen.app.ui.art.ArtCanvas
import com.zentefen.app.ui.art.ArtSpecs
import com.zentefen.app.ui.art.ProjectPhoto
import com.zentefen.app.ui.art.drawDotGrid
import com.zentefen.app.ui.components.mix
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.JBM
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.Vazir
import kotlin.ranges.coerceIn

@Composable
internal fun ColumnScope.ProcessContent(
    percent: Int,
    stageFailed: Boolean,
    c: ZentefenColors,
    stageText: String,
    transition: InfiniteTransition,
    skip: () -> Unit,
    liveSec: MutableState<Int>,
    progress: State<Float>,
    project: ZentefenProject?,
    durationMs: Int,
) {
    // percent + stage
    Spacer(Modifier.height(4.dp))
    // A failed stage swaps the accent colour for ink. The forced left-to-right direction keeps the
    // percent sign after the number even when the surrounding text is right-to-left.
    Text("$percent%", color = if (stageFailed) c.ink else c.accent,
        style = TextStyle(fontFamily = JBM, fontWeight = FontWeight.W600, fontSize = 74.sp,
            textDirection = TextDirection.Ltr))
    Spacer(Modifier.height(8.dp))
    Text(stageText, color = c.muted,
        style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W400, fontSize = 13.sp))
    // liveSec is split into zero-padded minutes and seconds, so 125 becomes "02:05" before it goes
    // through digits. Minutes are not capped, so 6000 seconds reads "100:00".
    Text("گذشته: ${digits("%02d:%02d".format(liveSec.value / 60, liveSec.value % 60))}",
        color = c.accent, style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W400, fontSize = 11.sp),
        modifier = Modifier.padding(top = 4.dp))

    // The callout only adds height when stageFailed is true, so everything below it shifts down 14
    // dp plus the callout's own height.
    if (stageFailed) {
        Spacer(Modifier.height(14.dp))
        // Warning callout (warm tint)
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(mix(c.paper, c.accentSoft, 0.18f))
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Icon(ZentefenIcons.alert, null, Modifier.size(18.dp), tint = c.ink)
            Spacer(Modifier.width(8.dp))
            Text(
                "لبه‌های لوله و علامت‌های اتصال خوانده نشد. یک عکس روشن‌تر، از بالا و بدون لرزش بگیرید.",
                color = c.ink,
                style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W400, fontSize = 11.sp,
                    lineHeight = 17.sp)
            )
        }
    }

    Spacer(Modifier.height(24.dp))

    // Hero image with live overlays
    val scan = transition.animateFloat(0f, 1f,
        infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Reverse), label = "scan")
    // Maps progress 0.12–0.70 linearly onto 0–1 and clamps outside that band. For example,
    // progress 0.41 gives 0.29 / 0.58 = 0.5.
    val traceProgress = ((progress.value - 0.12f) / 0.58f).coerceIn(0f, 1f)
    // Holds at 1 until progress 0.35, then falls linearly to 0.12 at progress 0.8 and stays there.
    // At 0.575 it is 1 − 0.5 × 0.88 = 0.56. Only the sample-sketch branch uses it; the photo
    // branch ignores it.
    val reveal = if (progress.value < 0.35f) 1f else if (progress.value < 0.8f) 1f - (progress.value - 0.35f) / 0.45f * 0.88f else 0.12f
    // The card's 318 dp height is repeated as a literal in the scanner offset, so both must change
    // together.
    Box(
        Modifier.fillMaxWidth().height(318.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(mix(c.paper, c.accentSoft, 0.12f))
            .drawBehind {
                // The dot grid and the 1 dp outline are drawn behind the children, and the outline
                // radius matches the 30 dp clip.
                drawDotGrid(c.line)
                drawRoundRect(c.line, cornerRadius = CornerRadius(30.dp.toPx()), style = Stroke(1.dp.toPx()))
            }
            .noRippleClick { skip() },
        contentAlignment = Alignment.TopStart
    ) {
        // scanner line
        Box(
            Modifier.fillMaxWidth().offset(y = (318 * (0.17f + scan.value * 0.65f)).dp).height(8.dp)
                .drawBehind {
                    // The strip's y offset is 318 × (0.17 + scan × 0.65) dp, so the scan ramp from
                    // 0 to 1 and back over 2400 ms sweeps it between about 54 and 261 dp. Both
                    // strokes sit 4 dp down, the centre of the 8 dp strip.
                    drawLine(c.accent.copy(alpha = 0.16f), Offset(0f, 4.dp.toPx()), Offset(size.width, 4.dp.toPx()), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                    drawLine(Brush.horizontalGradient(listOf(Color.Transparent, c.accent, Color.Transparent)), Offset(0f, 4.dp.toPx()), Offset(size.width, 4.dp.toPx()), strokeWidth = 1.dp.toPx())
                }
        )
        // Project photo, or the sample sketch when there is none;
        // the drawing is overlaid on top of either.
        if (project != null && project.hasPhoto) {
            // This branch receives the processSketch spec but not the reveal fade.
            ProjectPhoto(
                project, Modifier.fillMaxSize().padding(16.dp),
                ArtSpecs.processSketch
            )
        } else {
            ArtCanvas(Modifier.fillMaxSize().padding(16.dp),
                ArtSpecs.processSketch.vbW, ArtSpecs.processSketch.vbH,
                c.lineStrong, ArtSpecs.processSketch.paths, alpha = reveal)
        }
        // This canvas is declared after both branches, so it draws above whichever one ran.
        ArtCanvas(Modifier.fillMaxSize().padding(16.dp),
            ArtSpecs.processZentefen.vbW, ArtSpecs.processZentefen.vbH,
            c.ink, ArtSpecs.processZentefen.paths, dash = traceProgress)
    }

    Spacer(Modifier.height(20.dp))

    // steps
    val s1 = progress.value > 0.34f
    // Step 1 finishes once progress passes 0.34, step 2 at 0.9 and step 3 at 0.99. s2Run is true
    // only for progress from 0.9 up to, but not including, 0.99.
    val s2 = progress.value >= 0.9f
    val s3 = progress.value >= 0.99f
    val s2Run = !s3 && s2
    // Step 1 has no waiting state because it shows LIVE from the start.
    StepRow(if (s1) "✓" else "01", "خواندن اسکچ", if (s1) elapsed(durationMs, 0.34f) else "LIVE", true, s1)
    // Step 2 reads LIVE only between step 1 finishing and itself finishing, for example at
    // progress 0.5.
    StepRow("02", "تشخیص لوله و اتصالات", if (s2) elapsed(durationMs, 0.9f) else if (s1) "LIVE" else "WAIT", true, s2, !s2 && s1)
    // Step 3 is LIVE while s2Run holds, and once done it shows the full duration as its time.
    StepRow("03", "ساخت نمای ایزومتریک", if (s3) elapsed(durationMs, 1f) else if (s2Run) "LIVE" else "WAIT", false, s3, s2Run)

    Spacer(Modifier.height(24.dp))
}

/**
 * Scales the total duration by the step's finishing fraction and formats it with one decimal in
 * the default locale. For example, 5000 ms at 0.34 gives "1.7s".
 */
private fun elapsed(durationMs: Int, frac: Float): String =
    "%.1fs".format(durationMs * frac / 1000f)
