/*
 * Renders an export options panel whose choices live in state holders supplied by the caller, so
 * every tap writes straight into those holders and the caller sees the change. The selected format
 * index drives both the status text in the header and the segmented selector, and it is read again
 * when the primary button fires. Two toggle pills flip the grid and label flags. Pressing the
 * button passes the selected format name and the fixed string "A3" to onReady.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentefen.app.ui.components.PrimaryButton
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.JBM
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir

/**
 * Holds no state of its own; every selection is read from and written to the passed MutableState
 * objects, which the caller owns.
 */
internal class ExportScreenContent(
    private val colors: ZentefenColors,
    private val onReady: (String, String) -> Unit,
    private val formatState: MutableState<Int>,
    private val showGridState: MutableState<Boolean>,
    private val showLabelsState: MutableState<Boolean>,
) {
    /**
     * Declared as a BoxScope extension operator, so a caller already inside a Box can draw the
     * panel by invoking the instance directly.
     */
    @Composable
    operator fun BoxScope.invoke() {
        Column(
            Modifier.fillMaxWidth().padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Draws a small centered bar, 42 by 3 dp, above the title; the column's own alignment
            // is Start, so this child overrides it to center.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 18.dp)
                    .size(width = 42.dp, height = 3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(colors.lineStrong),
            )

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "خروجی گرفتن",
                    color = colors.ink,
                    style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 24.sp),
                )
                // The weighted spacer takes all leftover width, pushing the status text to the far
                // end of the row.
                Spacer(Modifier.weight(1f))
                // FORMATS is indexed by formatState.value, so the caller must keep that index
                // within the bounds of FORMATS or this line throws.
                Text(
                    text = "READY · ${FORMATS[formatState.value]}",
                    color = colors.muted,
                    style = TextStyle(fontFamily = JBM, fontWeight = FontWeight.W500, fontSize = 11.sp, textDirection = TextDirection.Ltr),
                )
            }

            FormLabel("فرمت فایل", top = 20)
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.White.copy(alpha = if (colors.isDark) 0.06f else 0.24f))
                    .drawBehind {
                        // The radius is half the current height, which makes fully rounded ends.
                        // The drawBehind sits before the padding, so its size includes the 3 dp
                        // inset: 48 dp cells give 54 dp, and a radius of 27 dp.
                        drawRoundRect(colors.lineStrong, cornerRadius = CornerRadius(size.height / 2f), style = Stroke(width = 0.5.dp.toPx()))
                    }
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each format gets weight 1f, so all segments share the row width equally. Tapping
                // a segment stores its index, and that index is the only value this screen ever
                // writes to formatState.
                FORMATS.forEachIndexed { i, f ->
                    val on = formatState.value == i
                    Box(
                        Modifier.weight(1f).height(48.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (on) colors.accent.copy(alpha = 0.78f) else Color.Transparent)
                            .noRippleClick { formatState.value = i },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (on) {
                            // Box stacks its children, so this full-size, start-aligned checkmark
                            // overlays the centered label instead of shifting it.
                            Box(Modifier.fillMaxSize().padding(start = 8.dp), contentAlignment = Alignment.CenterStart) {
                                Text("✓", color = Color.White,
                                    style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 11.sp))
                            }
                        }
                        Text(
                            text = f,
                            color = if (on) Color.White else colors.ink,
                            style = TextStyle(fontFamily = JBM, fontWeight = if (on) FontWeight.W700 else FontWeight.W500, fontSize = 12.sp),
                        )
                    }
                }
            }

            FormLabel("پیش‌نمایش")
            Row(Modifier.padding(top = 4.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Each pill toggles its flag by negating the current value, so repeated taps
                // alternate between true and false.
                CheckPill("نمایش شبکه", showGridState.value) { showGridState.value = !showGridState.value }
                CheckPill("برچسب‌ها", showLabelsState.value) { showLabelsState.value = !showLabelsState.value }
            }

            PrimaryButton(
                text = "آماده‌سازی خروجی",
                onClick = { onReady(FORMATS[formatState.value], "A3") },
                modifier = Modifier.fillMaxWidth(),
                icon = ZentefenIcons.export,
                true,
            )
        }
    }
}
