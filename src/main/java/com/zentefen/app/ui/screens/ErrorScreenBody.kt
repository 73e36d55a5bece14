/*
 * Renders the body of an error screen as a run of children emitted straight into the caller's
 * column: a framed illustration box, a bold title, the supplied message and three numbered guide
 * rows, separated by fixed spacers. Every tint comes from the colors object, so the body follows
 * the active theme, while msg is the only content that changes per call. The class keeps no state
 * beyond these two constructor values.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ui.art.ArtCanvas
import com.zentefen.app.ui.art.ArtSpecs
import com.zentefen.app.ui.art.drawDotGrid
import com.zentefen.app.ui.components.mix
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir

// Scrollable body of the error screen: framed sketch illustration, error title, message and guide rows.
internal class ErrorScreenBody(private val colors: ZentefenColors, private val msg: String) {

    /**
     * Emits several sibling children without a container of its own, so their vertical stacking
     * and horizontal alignment come from whatever Column invokes it.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Clipping comes before background, so both the fill and the drawBehind strokes stay
        // inside the 30dp rounded corners. The fill is the paper color blended slightly toward
        // accentSoft.
        Box(modifier = Modifier.fillMaxWidth().height(278.dp).clip(RoundedCornerShape(30.dp)).background(mix(colors.paper, colors.accentSoft, 0.2f)).drawBehind {
                drawDotGrid(colors.line)
                drawRoundRect(color = colors.line, cornerRadius = CornerRadius(30.dp.toPx()), style = Stroke(width = 1.dp.toPx()))
                // t is the inset of the dashed inner frame. With the 278dp height, the frame is
                // 198dp tall and the full width minus 80dp wide.
                val t = 40.dp.toPx()
                drawRoundRect(color = colors.ink, topLeft = Offset(t, t), size = Size(size.width - 2 * t, size.height - 2 * t), cornerRadius = CornerRadius(5.dp.toPx()), style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))))
                // These four lines form two L-shaped corner brackets with 24dp arms, at the
                // frame's top-right and bottom-left corners, each sitting 1dp inside the frame
                // edge at 41dp.
                drawLine(color = colors.accent, start = Offset(size.width - 64.dp.toPx(), 41.dp.toPx()), end = Offset(size.width - t, 41.dp.toPx()), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                drawLine(color = colors.accent, start = Offset(size.width - 41.dp.toPx(), 64.dp.toPx()), end = Offset(size.width - 41.dp.toPx(), t), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                drawLine(color = colors.accent, start = Offset(t, size.height - 41.dp.toPx()), end = Offset(64.dp.toPx(), size.height - 41.dp.toPx()), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                drawLine(color = colors.accent, start = Offset(41.dp.toPx(), size.height - 64.dp.toPx()), end = Offset(41.dp.toPx(), size.height - t), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
            }) {
                // Box content draws after drawBehind, so the sketch lies over the grid and frame,
                // centred at 90% of the box width.
                ArtCanvas(modifier = Modifier.fillMaxWidth(0.9f).aspectRatio(1.2307693f).align(Alignment.Center), vbW = ArtSpecs.blurSketch.vbW, vbH = ArtSpecs.blurSketch.vbH, color = colors.ink, paths = ArtSpecs.blurSketch.paths, strokeScale = 3.8f, alpha = 0.44f)
            }
        Spacer(Modifier.height(24.dp))
        Text(text = "پردازش با خطا مواجه شد", color = colors.ink, style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 24.sp, lineHeight = 32.sp))
        Spacer(Modifier.height(10.dp))
        // The message is shown verbatim in the accent color. An empty msg still leaves the Text
        // and both surrounding spacers in place.
        Text(text = msg, color = colors.accent, style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W500, fontSize = 14.sp, lineHeight = 22.sp))
        Spacer(Modifier.height(18.dp))
        // spacedBy adds 8dp only between rows, not before the first row or after the last.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GuideRow(n = "01", t = "بررسی کنید حساب شما دارای اعتبار تبدیل نقشه باشد")
                GuideRow(n = "02", t = "سرویس تولید هوش مصنوعی سرور در دسترس باشد")
                GuideRow(n = "03", t = "تصویر کروکی واضح، خوانا و با کیفیت مناسب باشد")
            }
        // The trailing 24dp matches the gap above the title and leaves space beneath the last
        // guide row.
        Spacer(Modifier.height(24.dp))
    }
}
