/*
 * Shown after an export is built: what was made, then save, share and a new capture. Save and
 * share return the message to show.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zentefen.app.ui.components.FlexScroll
import com.zentefen.app.ui.components.GlassSurface
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.PrimaryButton
import com.zentefen.app.ui.components.SoftButton
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.UiText

@Composable
fun SuccessScreen(
    formatName: String,
    paperName: String,
    fileName: String,
    fileSize: String,
    onSave: () -> String,
    onShare: () -> String,
    onNewCapture: () -> Unit,
) {
    val c = LocalZentefenColors.current
    var message by remember { mutableStateOf<String?>(null) }
    PhoneScreen {
        FlexScroll {
            Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.size(64.dp).clip(CircleShape).background(c.accentSoft), contentAlignment = Alignment.Center) {
                    Icon(ZentefenIcons.check, null, Modifier.size(30.dp), c.accent)
                }
                Text("خروجی آماده است", color = c.ink, style = UiText(22f, FontWeight.W800))
                GlassSurface(Modifier.fillMaxWidth(), 18.dp) {
                    Column(Modifier.padding(14.dp)) {
                        listOf("فایل" to fileName, "فرمت" to formatName, "کاغذ" to paperName, "حجم" to fileSize).forEach { (a, b) ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                                Text(a, color = c.muted, style = UiText(11.5f), modifier = Modifier.weight(1f))
                                Text(b, color = c.ink, style = UiText(12f, FontWeight.W600))
                            }
                        }
                    }
                }
                message?.let { Text(it, color = c.accent, textAlign = TextAlign.Center, style = UiText(12f, FontWeight.W600)) }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PrimaryButton("ذخیره", { message = onSave() }, Modifier.weight(1f), icon = ZentefenIcons.arrowDown)
                    SoftButton("اشتراک‌گذاری", { message = onShare() }, Modifier.weight(1f), icon = ZentefenIcons.send)
                }
                SoftButton("عکس تازه", onNewCapture, Modifier.fillMaxWidth(), icon = ZentefenIcons.camera)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
