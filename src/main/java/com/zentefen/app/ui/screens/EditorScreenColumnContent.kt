/*
 * Draws the editor's stage as a full-width column region that takes the remaining height, with
 * hairlines along its top and bottom edges. It shows either the project's original photo or its
 * generated result image, chosen from a shared split value. The result file is fetched from the
 * store and decoded into a bitmap, and both steps are remembered so they rerun only when the
 * project's result or the file on disk changes. The stage box is a haze source, and a preset
 * switch drawn over its top center reads and writes the same split state the stage branches on.
 */
package com.zentefen.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ZentefenProject
import com.zentefen.app.ZentefenStore
import com.zentefen.app.ui.art.ArtSpecs
import com.zentefen.app.ui.art.ProjectPhoto
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import com.zentefen.app.ui.icons.ZentefenIcons
import androidx.compose.ui.draw.clip
import com.zentefen.app.ui.components.noRippleClick
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.Color
import com.zentefen.app.ui.components.HeaderIcon
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.PrimaryButton
import com.zentefen.app.ui.components.ScreenTopCentered
import com.zentefen.app.ui.components.SoftButton
import com.zentefen.app.ui.theme.LocalZentefenColors

/**
 * Holds the column scope because weight is only available there, so invoke must be called from
 * inside a Column's content.
 */
private class EditorScreenColumnContent(
    private val columnScope: ColumnScope,
    private val colors: ZentefenColors,
    private val project: ZentefenProject,
    private val stageHaze: HazeState,
    private val split: MutableFloatState
) {
    @Composable
    operator fun invoke() {
        BoxWithConstraints(
            modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) }
                .background(colors.paper)
                .drawBehind {
                    // The 0.5px inset keeps each line's center just inside the region, so the top
                    // and bottom strokes are not drawn entirely outside the bounds.
                    drawLine(colors.line, Offset(0f, 0.5f), Offset(size.width, 0.5f), 1.dp.toPx())
                    drawLine(
                        colors.line,
                        Offset(0f, size.height - 0.5f),
                        Offset(size.width, size.height - 0.5f),
                        1.dp.toPx()
                    )
                },
        ) {
            val stageWidth = constraints.maxWidth
            val density = LocalDensity.current
            // Keyed on the project id and its result image, so the store lookup reruns when either
            // changes; a null result means there is no file to decode.
            val resultMap = remember(project.id, project.resultImage) {
                ZentefenStore.resultFile(project)
            }
            // Decoding failures fall back to no bitmap
            val bitmap = if (resultMap != null) {
                // Keying on the modification time as well as the path makes a result file
                // rewritten at the same path decode again instead of reusing the stale bitmap.
                remember(resultMap.absolutePath, resultMap.lastModified()) {
                    runCatching { BitmapFactory.decodeFile(resultMap.absolutePath) }.getOrNull()
                }
            } else {
                null
            }
            // The stage content is drawn inside the haze source, while the switch is a later
            // sibling, so it draws above the stage rather than being part of it.
            Box(
                Modifier.fillMaxSize().haze(stageHaze),
                contentAlignment = Alignment.TopStart
            ) {
                // Split acts as a threshold: 50f or more shows the original photo, and anything
                // lower shows the result, so 50f shows the photo while 49.9f shows the result.
                if (split.floatValue >= 50f) {
                    Box(
                        Modifier.fillMaxSize().background(colors.paper2),
                        contentAlignment = Alignment.Center
                    ) {
                        ProjectPhoto(
                            project,
                            Modifier.fillMaxSize().padding(16.dp),
                            ArtSpecs.editorBefore,
                            ContentScale.Fit
                        )
                    }
                } else {
                    Box(
                        Modifier.fillMaxSize().background(colors.paper),
                        contentAlignment = Alignment.Center
                    ) {
                        // A recycled bitmap cannot be drawn, so it is treated like a missing
                        // result and shows the message instead.
                        if (bitmap != null && !bitmap.isRecycled) {
                            Image(
                                bitmap.asImageBitmap(),
                                "نقشه مهندسی تارسیمو",
                                Modifier.fillMaxSize().padding(14.dp),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            // Reached when there is no result file, decoding yielded no bitmap, or
                            // the bitmap was recycled.
                            Text(
                                "نقشه تولید نشده یا سرویس در دسترس نیست",
                                color = colors.muted,
                                style = TextStyle(
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.W500,
                                    fontFamily = vazir
                                )
                            )
                        }
                    }

                }
            }
            // سوییچ حالت خودش overlay
            PresetSwitch(
                Modifier.align(Alignment.TopCenter).padding(top = 38.dp),
                split.floatValue,
                remember {
                    { it: Float ->
                        split.floatValue = it
                    }
                })
        }
    }
}

/**
 * Two-way switch over the stage: «کروکی» sets [value] to 100 (the photo), «نقشه» to 0 (the result).
 */
@Composable
private fun PresetSwitch(modifier: Modifier, value: Float, onChange: (Float) -> Unit) {
    val c = LocalZentefenColors.current
    Row(modifier.clip(CircleShape).background(c.paper).padding(3.dp)) {
        listOf("کروکی" to 100f, "نقشه" to 0f).forEach { (label, v) ->
            val on = (value >= 50f) == (v >= 50f)
            Text(label, color = if (on) Color.White else c.ink,
                style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W600, fontSize = 12.sp),
                modifier = Modifier.clip(CircleShape).background(if (on) c.accent else c.paper)
                    .noRippleClick { onChange(v) }.padding(horizontal = 14.dp, vertical = 6.dp))
        }
    }
}

/** Editor: the project's stage with its photo/result switch, then the ways on to the sheet and the export. */
@Composable
fun EditorScreen(onBack: () -> Unit, onExport: () -> Unit, onSheet: () -> Unit, project: ZentefenProject) {
    val c = LocalZentefenColors.current
    val stageHaze = remember { HazeState() }
    val split = remember { mutableFloatStateOf(if (project.resultImage != null) 0f else 100f) }
    PhoneScreen(paddingH = 0) {
        Box(Modifier.padding(horizontal = 20.dp)) {
            ScreenTopCentered(start = { HeaderIcon(ZentefenIcons.arrow, onBack) }) {
                Text(project.name, color = c.ink, style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 15.sp))
            }
        }
        EditorScreenColumnContent(this, c, project, stageHaze, split)()
        Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftButton("شیت نقشه", onSheet, Modifier.weight(1f), icon = ZentefenIcons.list)
            PrimaryButton("خروجی", onExport, Modifier.weight(1f), icon = ZentefenIcons.export)
        }
    }
}
