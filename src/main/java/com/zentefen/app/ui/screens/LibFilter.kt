/*
 * File-private filter choices, each carrying a display label string.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zentefen.app.ZentefenProject
import com.zentefen.app.ui.components.BigPlusButton
import com.zentefen.app.ui.components.FlexScroll
import com.zentefen.app.ui.components.GlassSurface
import com.zentefen.app.ui.components.NavDest
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.ScreenTop
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.UiText

private enum class LibFilter(val label: String) { ALL("همه"), WEEK("این هفته"), FINAL("نهایی") }

/** Library: the saved projects under a filter, as a list or a grid; a project opens in the editor. */
@Composable
fun LibraryScreen(
    projects: List<ZentefenProject>,
    onCamera: () -> Unit,
    onOpenProject: (String) -> Unit,
    onDeleteProject: (Int) -> Unit,
    onNav: (NavDest) -> Unit,
) {
    val c = LocalZentefenColors.current
    var filter by remember { mutableStateOf(LibFilter.ALL) }
    val isList = remember { mutableStateOf(true) }
    val toastMsg = remember { mutableStateOf<String?>(null) }
    val shown = projects.filter {
        when (filter) { LibFilter.ALL -> true; LibFilter.WEEK -> it.thisWeek; LibFilter.FINAL -> it.isFinal }
    }
    PhoneScreen(bottomBar = { LibraryScreenBottomNav(onNav, toastMsg) }) {
        ScreenTop("کتابخانه", trailing = { BigPlusButton(onCamera, "عکس تازه") })
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            LibFilter.entries.forEach { f ->
                Text(f.label, color = if (f == filter) Color.White else c.ink, style = UiText(12f, FontWeight.W600),
                    modifier = Modifier.padding(end = 6.dp).clip(CircleShape).background(if (f == filter) c.accent else c.paper2)
                        .noRippleClick { filter = f }.padding(horizontal = 12.dp, vertical = 6.dp))
            }
            Spacer(Modifier.weight(1f))
            Box { LibraryScreenRowContent(isList) }
        }
        FlexScroll {
            if (shown.isEmpty()) EmptyRow("پروژه‌ای در این دسته نیست.")
            shown.chunked(if (isList.value) 1 else 2).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { p ->
                        GlassSurface(Modifier.weight(1f).noRippleClick { onOpenProject(p.name) }, 18.dp) {
                            Column(Modifier.padding(14.dp)) {
                                Text(p.name, color = c.ink, style = UiText(14f, FontWeight.W700))
                                Text("${p.stamp} · ${p.recent}", color = c.muted, style = UiText(10.5f))
                                Text("حذف", color = c.red, style = UiText(11f, FontWeight.W600),
                                    modifier = Modifier.noRippleClick { onDeleteProject(p.id); toastMsg.value = "«${p.name}» حذف شد." }
                                        .padding(top = 8.dp))
                            }
                        }
                    }
                    if (row.size == 1 && !isList.value) Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(110.dp))
        }
    }
}
