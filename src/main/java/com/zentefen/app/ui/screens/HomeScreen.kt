/*
 * Draws the home screen: a vertically scrolling column inside PhoneScreen, with a floating bottom
 * nav, a dashed capture card, camera and gallery buttons, a project note field, a guide row and up
 * to four recent projects. HomeScreen keeps no state of its own and sends every action out through
 * its callback lambdas. The note text is read from ProjectNote.value and written back through
 * ProjectNote.update. RecentRow keeps only its own menu-open flag, and ProjectNoteField is a
 * controlled field whose length counter is formatted by persianDigits.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ZentefenProject
import com.zentefen.app.digits
import com.zentefen.app.ui.art.ArtCanvas
import com.zentefen.app.ui.art.ArtSpecData
import com.zentefen.app.ui.art.ArtSpecs
import com.zentefen.app.ui.components.FloatingBottomNav
import com.zentefen.app.ui.components.GlassSurface
import com.zentefen.app.ui.components.Kebab
import com.zentefen.app.ui.components.NavDest
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.PrimaryButton
import com.zentefen.app.ui.components.ScreenTop
import com.zentefen.app.ui.components.SoftButton
import com.zentefen.app.ui.components.mix
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.vazir

/**
 * Stateless screen: the caller owns the projects list and handles each callback. onOpen receives a
 * project's name and onDelete its id. onGuide defaults to a no-op, so the guide row does nothing
 * unless a handler is passed.
 */
@Composable
fun HomeScreen(projects: List<ZentefenProject>, onCamera: () -> Unit,
               onGallery: () -> Unit, onOpen: (String) -> Unit, onDelete: (Int) -> Unit, onGuide: () -> Unit = {}, onNav: (NavDest) -> Unit) {
    val colors = LocalZentefenColors.current
    val ctx = LocalContext.current
    // A keyless remember runs hydrate only when HomeScreen first enters composition, not on every
    // recomposition. Its return value is discarded, and the call comes before the read of
    // ProjectNote.value further down.
    remember { ProjectNote.hydrate(ctx) }
    PhoneScreen(
        bottomBar = {
            FloatingBottomNav(NavDest.HOME, onNav, Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 12.dp))
        },
        content = {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The profile shortcut is a 42dp circular SoftButton with no label, only the user
            // icon.
            ScreenTop("طرح تازه", trailing = {
                SoftButton(null, { onNav(NavDest.PROFILE) }, modifier = Modifier.width(42.dp).height(42.dp), circle = true, leadingIcon = ZentefenIcons.user)
            })
            Spacer(Modifier.height(18.dp))
            // hero dashed capture card
            Box(
                Modifier.fillMaxWidth().height(300.dp).shadow(20.dp, RoundedCornerShape(30.dp), ambientColor = colors.glassCast, spotColor = colors.glassCast)
                    .clip(RoundedCornerShape(30.dp))
                    .background(Brush.linearGradient(listOf(colors.paper, mix(mix(colors.accentSoft, colors.paper, 0.26f), colors.paper, 0.5f)), Offset(0f, 0f), Offset(900f, 400f)))
                    .drawBehind {
                        // The outer outline uses the same 30dp radius as the clip. The dashed
                        // rectangle is inset 14dp on every side, so its size subtracts 28dp. On a
                        // 360×300dp card it measures 332×272dp, with 7dp dashes and 6dp gaps.
                        drawRoundRect(colors.line, cornerRadius = CornerRadius(30.dp.toPx()), style = Stroke(1.dp.toPx()))
                        // dashed inner border
                        drawRoundRect(
                            mix(colors.accent, colors.line, 0.74f),
                            topLeft = Offset(14.dp.toPx(), 14.dp.toPx()),
                            size = Size(size.width - 28.dp.toPx(), size.height - 28.dp.toPx()),
                            cornerRadius = CornerRadius(22.dp.toPx()),
                            style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 6.dp.toPx()))),
                        )
                    }
                    .noRippleClick(onClick = onCamera).padding(22.dp)
            ) {
                // SpaceBetween pins the 174dp art to the top and the text row to the bottom. The
                // card is 300dp tall with 22dp padding, which leaves 256dp inside.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
                    ArtCanvas(Modifier.fillMaxWidth().height(174.dp), ArtSpecs.captureArt.vbW, ArtSpecs.captureArt.vbH, colors.ink, ArtSpecs.captureArt.paths, ArtSpecs.captureArt.texts)
                    Row(verticalAlignment = Alignment.Bottom) {
                        Column(Modifier.weight(1f)) {
                            Text("اسکچ را بگیر", color = colors.ink, style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.W700, fontFamily = vazir))
                            Spacer(Modifier.height(3.dp))
                            Text("لبه‌های کاغذ داخل کادر باشند", color = colors.muted, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.W400, fontFamily = vazir))
                        }
                        Spacer(Modifier.width(12.dp))
                        // The round camera button and the whole card both call onCamera, so either
                        // tap opens the camera.
                        CameraDot(onCamera)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Weights of 1.5 and 1 give the camera button 60% and the gallery button 40% of the
            // width left after the 10dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                PrimaryButton("باز کردن دوربین", onCamera, modifier = Modifier.weight(1.5f), leadingIcon = ZentefenIcons.camera)
                SoftButton("گالری", onGallery, modifier = Modifier.weight(1f), leadingIcon = ZentefenIcons.image)
            }
            // project note + how-it-works guide
            Spacer(Modifier.height(16.dp))
            // The field shows ProjectNote.value. Each edit, already cut to 120 characters inside
            // the field, goes to ProjectNote.update together with the context.
            ProjectNoteField(ProjectNote.value) { ProjectNote.update(ctx, it) }
            Spacer(Modifier.height(12.dp))
            // The entire glass row is the tap target and forwards to onGuide.
            GlassSurface(Modifier.fillMaxWidth().noRippleClick { onGuide() }, radius = 16f) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(colors.accentSoft.copy(alpha = 0.7f)), contentAlignment = Alignment.Center) {
                        Icon(ZentefenIcons.sparkles, null, Modifier.size(20.dp), tint = colors.accent)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("یادگیری نحوه استفاده", color = colors.ink, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.W700, fontFamily = vazir))
                        Spacer(Modifier.height(1.dp))
                        Text("راهنمای سریع و نکات طراحی", color = colors.muted, style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.W400, fontFamily = vazir))
                    }
                    Icon(ZentefenIcons.chevronLeft, null, Modifier.size(20.dp), tint = colors.muted)
                }
            }
            Spacer(Modifier.height(24.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("اخیراً", color = colors.ink, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.W700, fontFamily = vazir))
                Spacer(Modifier.weight(1f))
                // heightIn(min = 48dp) makes the "all projects" link taller than its text, and
                // tapping it navigates to LIBRARY.
                Text("همه پروژه‌ها", color = colors.accent, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.W700, fontFamily = vazir),
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).noRippleClick { onNav(NavDest.LIBRARY) }.heightIn(min = 48.dp).padding(horizontal = 10.dp, vertical = 8.dp))
            }
            Spacer(Modifier.height(10.dp))
            // With no projects, a 78dp placeholder the same height as a RecentRow is shown, and
            // tapping it also calls onCamera.
            if (projects.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(18.dp)).background(colors.paper.copy(alpha = 0.7f)).noRippleClick(onClick = onCamera), contentAlignment = Alignment.Center) {
                    Text("هنوز پروژه‌ای نیست — با «اسکچ را بگیر» شروع کن", color = colors.muted, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.W400, fontFamily = vazir))
                }
            } else {
                // Only the first four projects are shown, in list order. The thumbnail depends on
                // the parity of spec: 0 or 2 gives thumb2, while 1, 3 or a negative odd value
                // (whose remainder is -1) gives thumb1.
                projects.take(4).forEachIndexed { i, p ->
                    RecentRow(if (p.spec % 2 == 0) ArtSpecs.thumb2 else ArtSpecs.thumb1, p.name, digits(p.recent), { onOpen(p.name) }, { onDelete(p.id) })
                    // Spacers go only between rows. With six projects, the limit is 4, so gaps
                    // follow indices 0, 1 and 2, giving three gaps. With two projects there is one
                    // gap.
                    if (i < minOf(projects.size, 4) - 1) Spacer(Modifier.height(7.dp))
                }
            }
            // Fixed trailing space at the end of the scrolling column, so the last content can be
            // scrolled above the area where the bottom bar sits.
            Spacer(Modifier.height(96.dp))
        }
        },
    )
}

/**
 * RoundedCornerShape(50) means 50 percent corners, which turns the 50dp box into a circle. The
 * white highlight line runs across the middle half of the width, from 25% to 75%, at a y of 1.5px.
 */
@Composable private fun CameraDot(onClick: () -> Unit) {
    val colors = LocalZentefenColors.current
    Box(
        Modifier.size(50.dp).shadow(14.dp, RoundedCornerShape(50), ambientColor = Color(0x3D0869E6), spotColor = Color(0x3D0869E6))
            .clip(RoundedCornerShape(50)).background(colors.accent.copy(alpha = 0.84f))
            .drawBehind {
                // subtle top highlight (light reflection)
                drawLine(Color.White.copy(alpha = 0.55f), Offset(size.width * 0.25f, 1.5f), Offset(size.width * 0.75f, 1.5f), strokeWidth = 1.5f.dp.toPx(), cap = StrokeCap.Round)
            }
            .noRippleClick(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(ZentefenIcons.camera, null, Modifier.size(22.dp), tint = Color.White) }
}

/**
 * The row body opens the project, and the kebab opens a menu offering open or delete.
 */
@Composable private fun RecentRow(spec: ArtSpecData, name: String, recent: String, onOpen: () -> Unit, onDelete: () -> Unit) {
    val colors = LocalZentefenColors.current
    // The menu flag is remembered by the row's position in the calling loop, so it belongs to that
    // row slot and starts closed.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().height(78.dp).shadow(2.dp, RoundedCornerShape(18.dp), ambientColor = Color(0x141F6FED), spotColor = Color(0x141F6FED))
            .clip(RoundedCornerShape(18.dp)).background(colors.paper.copy(alpha = 0.88f))
            .noRippleClick(onClick = onOpen).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(width = 76.dp, height = 58.dp).clip(RoundedCornerShape(18.dp)).background(colors.accentSoft)
                .drawBehind { drawRoundRect(colors.line, cornerRadius = CornerRadius(18.dp.toPx()), style = Stroke(1.dp.toPx())) },
            contentAlignment = Alignment.Center,
        ) {
            // Thumbnails pass only paths, with no texts, unlike the capture art.
            ArtCanvas(Modifier.size(width = 62.dp, height = 44.dp), spec.vbW, spec.vbH, colors.ink, spec.paths)
        }
        Column(Modifier.weight(1f)) {
            Text(name, color = colors.ink, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.W700, fontFamily = vazir))
            Spacer(Modifier.height(2.dp))
            Text(recent, color = colors.muted, style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.W400, fontFamily = vazir))
        }
        // The wrapping Box gives DropdownMenu the kebab as its anchor, so the menu opens beside
        // it.
        Box {
            Box(
                Modifier
                    .heightIn(min = 48.dp)
                    .widthIn(min = 40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .noRippleClick { menu = true },
                contentAlignment = Alignment.Center,
            ) { Kebab(colors.muted) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Each item closes the menu before calling its callback, so the flag is already
                // false when open or delete runs.
                DropdownMenuItem(text = { Text("باز کردن", fontFamily = vazir) }, onClick = { menu = false; onOpen() })
                DropdownMenuItem(text = { Text("حذف پروژه", fontFamily = vazir, color = LocalZentefenColors.current.copper) }, onClick = { menu = false; onDelete() })
            }
        }
    }
}

// Replaces ASCII digits with Persian digits.
private fun String.persianDigits(): String {
    // An empty string is returned as is, without allocating a builder.
    if (isEmpty()) return this
    val sb = StringBuilder(length)
    for (ch in this) {
        // indexOf yields the digit's value from 0 to 9, or -1 for any other character, which is
        // then copied unchanged.
        val i = "0123456789".indexOf(ch)
        // Each digit is looked up by position in the Persian digit string. For example, "120"
        // gives indices 1, 2 and 0 and becomes the same three digits in Persian form.
        sb.append(if (i >= 0) "۰۱۲۳۴۵۶۷۸۹"[i] else ch)
    }
    return sb.toString()
}

@Composable private fun ProjectNoteField(value: String, onChange: (String) -> Unit) {
    val colors = LocalZentefenColors.current
    // Because edits are cut to 120 characters, this turns true only when the note is full. A
    // 119-character note still shows the muted counter.
    val nearLimit = value.length >= 120
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("یادداشت پروژه", color = colors.ink, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.W700, fontFamily = vazir))
            Spacer(Modifier.weight(1f))
            // Ltr direction keeps "count/limit" in that order inside right-to-left text. A
            // 5-character note shows the Persian forms of 5/120.
            Text("${value.length.toString().persianDigits()}/${120.toString().persianDigits()}", color = if (nearLimit) colors.accent else colors.muted, style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.W400, fontFamily = vazir, textDirection = TextDirection.Ltr))
        }
        Spacer(Modifier.height(7.dp))
        GlassSurface(Modifier.fillMaxWidth().height(52.dp), radius = 18f) {
            Box(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
                // The placeholder and the text field share one Box, both aligned CenterStart, so
                // the hint sits under the cursor and disappears once any text exists.
                if (value.isEmpty()) Text("اختیاری — مثلاً: پرنیان، بلوک ۳", modifier = Modifier.align(Alignment.CenterStart), color = colors.muted, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.W400, fontFamily = vazir))
                // Pasting 150 characters passes only the first 120 to onChange.
                BasicTextField(
                    value = value, onValueChange = { onChange(it.take(120)) }, singleLine = true, // caps the note at 120 characters
                    textStyle = TextStyle(color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.W400, fontFamily = vazir),
                    cursorBrush = SolidColor(colors.accent), modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart),
                )
            }
        }
    }
}
