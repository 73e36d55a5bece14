/*
 * Shows a dimmed preview card drawn from ArtSpecs.exportArt under a floating glass panel where the
 * user picks an export format and toggles options, then calls onReady. Three remembered states are
 * shared between panel and preview: the format index, showGrid and showLabels. Toggling a pill
 * redraws the preview, so switching off the grid removes the dot grid and switching off labels
 * hands ArtCanvas an empty text list. onReady receives only the chosen format name and PAPER.
 * FormLabel captions option groups and CheckPill draws each toggle.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ui.art.ArtCanvas
import com.zentefen.app.ui.art.ArtSpecs
import com.zentefen.app.ui.art.drawDotGrid
import com.zentefen.app.ui.components.GlassSurface
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.ScreenTopCentered
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir

/**
 * Fixed paper size sent as the second argument of onReady, whatever format is chosen.
 */
private const val PAPER = "A3"
/**
 * List order defines the indexes stored in the format state, so index 0 makes PDF the default. The
 * option branch compares FORMATS[format] to the literal "PDF", so renaming that entry would route
 * PDF into the other branch.
 */
internal val FORMATS = listOf("PDF", "PNG")

/* Glass export panel over a siteplan preview; the option set follows
   the chosen format, then prepare. */
@Composable
fun ExportScreen(onBack: () -> Unit, onReady: (String, String) -> Unit) {
    val c = LocalZentefenColors.current
    // Holds an index into FORMATS rather than the name; starting at 0 selects "PDF".
    var format by remember { mutableStateOf(0) }
    // Both toggles start true and live here, outside the format branches, so their values carry
    // over when the user switches format.
    var showGrid by remember { mutableStateOf(true) }
    var showLabels by remember { mutableStateOf(true) }
    PhoneScreen(
        top = {
            ScreenTopCentered(start = {
                IconButton(onClick = onBack) { Text("‹") }
            }, center = {
                Text("خروجی برای دانلود", color = c.muted, fontSize = 12.sp, fontFamily = vazir)
            })
            // siteplan preview backdrop, dimmed
            Box(
                Modifier.fillMaxWidth().height(291.dp).alpha(0.48f).clip(RoundedCornerShape(28.dp))
                    .background(c.paper2.copy(alpha = 0f))
                    .drawBehind {
                        // showGrid is read inside drawBehind, so flipping it redraws the grid; the
                        // outline below is drawn either way.
                        if (showGrid) drawDotGrid(c.line)
                        drawRoundRect(
                            c.line, size = size, cornerRadius = CornerRadius(28.dp.toPx()),
                            style = Stroke(1.dp.toPx())
                        )
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // Paths are always drawn; only the texts depend on showLabels, so hiding labels
                // leaves the geometry in place.
                ArtCanvas(Modifier.fillMaxSize(), ArtSpecs.exportArt.vbW, ArtSpecs.exportArt.vbH, c.ink,
                    ArtSpecs.exportArt.paths, if (showLabels) ArtSpecs.exportArt.texts else emptyList())
            }
        },
        bottom = {
            GlassSurface(Modifier.align(Alignment.BottomCenter).padding(start = 8.dp, end = 8.dp, bottom = 8.dp), radius = 34f, elevate = true) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    // format choice
                    Row(
                        Modifier.clip(RoundedCornerShape(14.dp)).background(c.paper2.copy(alpha = 0.45f)).padding(3.dp)
                    ) {
                        // Each format gets an equal-weight segment. Tapping one stores its index,
                        // and the selected segment is filled with the accent colour and given
                        // white text.
                        FORMATS.forEachIndexed { i, f ->
                            val sel = i == format
                            Box(
                                Modifier.weight(1f).clip(RoundedCornerShape(11.dp))
                                    .background(if (sel) c.accent else Color.Transparent)
                                    .noRippleClick { format = i }.padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(f, color = if (sel) Color.White else c.ink, fontSize = 12.sp, fontWeight = FontWeight.W700, fontFamily = vazir)
                            }
                        }
                    }
                    // Passes 14 to tighten the gap under the format row, overriding the default
                    // top padding of 16.
                    FormLabel("گزینه‌های فایل", top = 14)
                    // the option set follows the selected format
                    if (FORMATS[format] == "PDF") {
                        // Two checkboxes share one row for density
                        val pdfChecks = listOf("نقشه‌کشی" to true, "محور مکانی" to showGrid, "توضیح نما" to showLabels, "قابلیت چاپ" to false)
                        // chunked(2) turns the four entries into two rows of two pills. With an
                        // odd count the last row would hold one pill, and its weight(1f) would
                        // stretch it across the full row.
                        pdfChecks.chunked(2).forEach { pair ->
                            Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Taps are matched by label text, so only the two labels named in
                                // the lambda change state. The first and last pills keep the fixed
                                // values given in pdfChecks. A label must be spelled identically
                                // in the list and in the lambda for its toggle to work.
                                pair.forEach { (label, z) ->
                                    CheckPill(label, z) {
                                        if (label == "محور مکانی") showGrid = !showGrid
                                        if (label == "توضیح نما") showLabels = !showLabels
                                    }
                                }
                            }
                        }
                    } else {
                        // The PNG branch puts one pill per row. It reuses showGrid and showLabels,
                        // so a toggle set under PDF shows the same value here, while the first
                        // pill is always checked.
                        listOf("وکتوری" to true, "محور مکانی" to showGrid, "توضیح نما" to showLabels).forEach { (label, z) ->
                            Row(Modifier.padding(bottom = 8.dp)) {
                                CheckPill(label, z) {
                                    if (label == "محور مکانی") showGrid = !showGrid
                                    if (label == "توضیح نما") showLabels = !showLabels
                                }
                            }
                        }
                    }
                    // Resolves the index to its name at click time, so with format = 1 this calls
                    // onReady("PNG", "A3").
                    Button(
                        onClick = { onReady(FORMATS[format], PAPER) },
                        modifier = Modifier.padding(top = 14.dp).fillMaxWidth().height(54.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = c.accent, contentColor = Color.White
                        )
                    ) {
                        Text("ساخت و دانلود", fontWeight = FontWeight.W700, fontSize = 14.sp, color = Color.White)
                    }
                }
            }
        }
    )
}

/** Muted caption above a group of form options. **/
@Composable
internal fun FormLabel(text: String, top: Int = 16) {
    val c = LocalZentefenColors.current
    // top is an Int converted to dp here, so callers pass plain numbers.
    Text(
        text, Modifier.padding(top = top.dp, bottom = 6.dp), color = c.muted,
        style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.W400, fontFamily = vazir)
    )
}

/** A soft-corner checker pill toggling one layout option. **/
@Composable
internal fun RowScope.CheckPill(label: String, on: Boolean, onClick: () -> Unit) {
    val c = LocalZentefenColors.current
    // The RowScope receiver is what allows weight(1f), so CheckPill can only be called inside a
    // Row, where its pills split the width equally. The fill is whiter in light theme, alpha 0.24,
    // and fainter in dark theme, alpha 0.06.
    Row(
        Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(7.dp))
            .background(Color.White.copy(alpha = if (c.isDark) 0.06f else 0.24f))
            .drawBehind {
                // Hairline 0.5 dp outline drawn behind the content, following the same 7 dp corner
                // as the clip.
                drawRoundRect(c.lineStrong,
                    size = size,
                    cornerRadius = CornerRadius(7.dp.toPx()),
                    style = Stroke(0.5f.dp.toPx()))
            }
            .noRippleClick(onClick = onClick).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // When on, the box fill and its border share the accent colour, so the square reads as one
        // solid block with a white check. When off, the box is transparent with a lineStrong
        // outline.
        Box(
            Modifier.size(18.dp).clip(RoundedCornerShape(3.dp))
                .background(if (on) c.accent else Color.Transparent)
                .drawBehind {
                    drawRoundRect(
                        if (on) c.accent else c.lineStrong, size = size,
                        cornerRadius = CornerRadius(3.dp.toPx()), style = Stroke(1.dp.toPx())
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            if (on) Text("✓", color = Color.White, style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.W700, fontFamily = vazir))
        }
        // The label takes the remaining width after the 18 dp box and the 9 dp spacing.
        Text(label, color = c.ink, style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.W400, fontFamily = vazir))
    }
}
