/*
 * Renders a full-screen error state for image processing: a red warning badge, the caller's
 * message or a fixed Persian fallback, a fixed subtitle, a card of four numbered photo tips, and
 * two action buttons. ErrorScreen holds no state of its own, and every click leaves through the
 * onBack, onRetry and onPickOther callbacks. The theme palette is read from LocalZentefenColors in
 * ErrorScreen, which also passes it to the top bar, and read again in GuideRow. The tips sit
 * inside FlexScroll, while the two buttons are placed after that block, outside it.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentefen.app.ui.components.FlexScroll
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.PrimaryButton
import com.zentefen.app.ui.components.ScreenTop
import com.zentefen.app.ui.components.SoftButton
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.JBM
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.Vazir
import com.zentefen.app.ui.components.HeaderIcon
import com.zentefen.app.ui.theme.ZentefenColors

@Composable
fun ErrorScreen(
    message: String? = null,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onPickOther: () -> Unit,
) {
    val p = LocalZentefenColors.current
    // Only null triggers the fallback text; any non-null message, blank or not, is shown as given.
    val msg = message ?: "خطا در پردازش تصویر"
    PhoneScreen {
        // The bar content is ErrorTopBar, which receives the back callback and the already-read
        // palette instead of reading it again.
        ScreenTop(null) { ErrorTopBar(onBack, p) }
        Spacer(Modifier.height(6.dp))
        FlexScroll {
            Column(Modifier.fillMaxWidth().padding(vertical = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The same 20.dp rounded shape is used for the clip and the border, so the red
                // outline follows the edge of the clipped soft-red fill.
                Box(Modifier.size(60.dp).clip(RoundedCornerShape(20.dp)).background(p.redSoft)
                    .border(1.dp, p.red, RoundedCornerShape(20.dp)), contentAlignment = Alignment.Center) {
                    Icon(ZentefenIcons.warn, null, tint = p.red, modifier = Modifier.size(28.dp))
                }
                Spacer(Modifier.height(14.dp))
                Text(msg, color = p.ink, fontFamily = Vazir, fontWeight = FontWeight.Bold, fontSize = 15.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text("این تصویر نمی‌تواند پردازش شود", color = p.muted, fontFamily = Vazir,
                    fontWeight = FontWeight.SemiBold, fontSize = 12.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                // The clip comes before the border and background so the fill keeps the 16.dp
                // corners, and the padding comes last so it insets the content inside the border.
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .border(1.dp, p.line, RoundedCornerShape(16.dp)).background(p.cardSoft).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("راهنمای عکس مناسب", color = p.ink, fontFamily = Vazir, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    // The step numbers are passed as ready-made digit strings and drawn by
                    // GuideRow in the JBM font inside a circle outline.
                    GuideRow("۱", "نام اصلی روی یک خط و خوانا")
                    GuideRow("۲", "کدها\u00A0JAN,\u00A0DATE،\u00A0WASHING\u00A0واضح و داخل قاب")
                    GuideRow("۳", "از روی تابه، زاویه عمود و نور یکنواخت")
                    GuideRow("۴", "فقط فونت اصلی کالا—نه قیمت، برند، پردازنده یا حالت‌ها")
                }
            }
        }
        // Both buttons only forward to the caller's callbacks.
        PrimaryButton("تلاش مجدد", onRetry, Modifier.fillMaxWidth(), ZentefenIcons.camera)
        Spacer(Modifier.height(8.dp))
        SoftButton("انتخاب تصویر دیگر", onPickOther, Modifier.fillMaxWidth(), ZentefenIcons.image)
    }
}

@Composable
internal fun GuideRow(n: String, t: String) {
    val p = LocalZentefenColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(26.dp).drawBehind {
            // The stroke width is converted from 1.dp to pixels at draw time, so it is 3px at
            // density 3. With no radius given, the circle takes half the box's smaller side, which
            // is 13.dp for this 26.dp box.
            drawCircle(color = p.line, style = Stroke(width = 1f.dp.toPx()))
        }, contentAlignment = Alignment.Center) {
            Text(n, color = p.muted, style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = JBM))
        }
        Spacer(Modifier.width(8.dp))
        Text(t, color = p.ink, style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = Vazir))
    }
}

/** Top bar end of the error screen: the way back. */
@Composable
private fun ErrorTopBar(onBack: () -> Unit, p: ZentefenColors) =
    HeaderIcon(ZentefenIcons.arrow, onBack)
