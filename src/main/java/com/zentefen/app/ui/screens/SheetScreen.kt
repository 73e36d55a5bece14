/*
 * The drawing sheet of a project in four tabs: the whole sheet, the pipe plan, the isometric
 * drawing and the quantity tables, filled from SheetData.
 */
package com.zentefen.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zentefen.app.ZentefenProject
import com.zentefen.app.ZentefenStore
import com.zentefen.app.ui.art.ArtCanvas
import com.zentefen.app.ui.art.ArtSpecs
import com.zentefen.app.ui.components.FlexScroll
import com.zentefen.app.ui.components.GlassSurface
import com.zentefen.app.ui.components.HeaderIcon
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.ScreenTopCentered
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.UiText

@Composable
fun SheetScreen(project: ZentefenProject?, onBack: () -> Unit) {
    val c = LocalZentefenColors.current
    val data = remember { SheetData.sample() }
    var tab by remember { mutableStateOf(SheetTab.SHEET) }
    PhoneScreen {
        ScreenTopCentered(start = { HeaderIcon(ZentefenIcons.arrow, onBack) }) {
            Text(project?.name ?: "شیت نقشه", color = c.ink, style = UiText(15f, FontWeight.W700))
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
            SheetTab.entries.forEach { t ->
                Text(t.label, color = if (t == tab) Color.White else c.ink, style = UiText(11.5f, FontWeight.W600),
                    modifier = Modifier.padding(end = 6.dp).clip(CircleShape).background(if (t == tab) c.accent else c.paper2)
                        .noRippleClick { tab = t }.padding(horizontal = 10.dp, vertical = 6.dp))
            }
        }
        FlexScroll {
            GlassSurface(Modifier.fillMaxWidth(), 18.dp) {
                Column(Modifier.padding(14.dp)) {
                    val line = @Composable { a: String, b: String ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            Text(a, color = c.muted, style = UiText(11f), modifier = Modifier.weight(1f))
                            Text(b, color = c.ink, style = UiText(11.5f, FontWeight.W600))
                        }
                    }
                    if (tab == SheetTab.SHEET) {
                        line("شماره پرونده", data.fileNo); line("تاریخ", data.date); line("مالک", data.client)
                        line("نشانی", data.address); line("طراح", data.designer); line("ناظر", data.inspector)
                    }
                    if (tab == SheetTab.SHEET || tab == SheetTab.PLAN) {
                        Text("مسیر لوله‌کشی", color = c.accent, style = UiText(12.5f, FontWeight.W700), modifier = Modifier.padding(top = 10.dp))
                        data.pipeline.forEach { line("${it.row}. ${it.route}", "${it.lengthM} m · ${it.sizeInch}") }
                    }
                    if (tab == SheetTab.SHEET || tab == SheetTab.ISO) {
                        val bmp = remember(project) {
                            project?.let { ZentefenStore.resultFile(it) }?.let { BitmapFactory.decodeFile(it.path) }
                        }
                        Spacer(Modifier.height(10.dp))
                        if (bmp != null) Image(bmp.asImageBitmap(), "ایزومتریک", Modifier.fillMaxWidth())
                        else ArtCanvas(Modifier.fillMaxWidth().aspectRatio(1.2f), ArtSpecs.editorAfter.vbW, ArtSpecs.editorAfter.vbH,
                            c.ink, ArtSpecs.editorAfter.paths, ArtSpecs.editorAfter.texts)
                    }
                    if (tab == SheetTab.SHEET || tab == SheetTab.TABLES) {
                        Text("تجهیزات", color = c.accent, style = UiText(12.5f, FontWeight.W700), modifier = Modifier.padding(top = 10.dp))
                        data.equipment.forEach { line("${it.row}. ${it.item} (${it.model})", "× ${it.qty}") }
                        Text("مشخصات فنی", color = c.accent, style = UiText(12.5f, FontWeight.W700), modifier = Modifier.padding(top = 10.dp))
                        data.techSpecs.forEach { (a, b) -> line(a, b) }
                        line("فضاها", data.spaces.joinToString("، "))
                    }
                    if (tab == SheetTab.SHEET) Text(data.notes, color = c.muted, style = UiText(10.5f), modifier = Modifier.padding(top = 10.dp))
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
