/*
 * Draws a row of two view toggles, grid then list, that both read and write one shared isList
 * state: grid shows as active when it is false and list when it is true, and clicking either one
 * sets it, so exactly one toggle is active at a time.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.zentefen.app.ui.components.noRippleClick

import com.zentefen.app.ui.icons.ZentefenIcons
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.graphics.vector.ImageVector
import com.zentefen.app.ui.theme.LocalZentefenColors

@Composable
fun BoxScope.LibraryScreenRowContent(isList: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Remember keeps the same lambda across recompositions, so ViewSwitch receives a stable
        // onClick.
        val onGridClick = remember { {
            isList.value = false
        } }
        ViewSwitch(
            icon = ZentefenIcons.grid,
            active = !isList.value,
            onClick = onGridClick
        )
        val onListClick = remember { {
            isList.value = true
        } }
        ViewSwitch(
            icon = ZentefenIcons.list,
            active = isList.value,
            onClick = onListClick
        )
    }
}

/** One view toggle: a rounded square with [icon], filled with the accent while [active]. */
@Composable
internal fun ViewSwitch(icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    val c = LocalZentefenColors.current
    Box(
        Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(if (active) c.accent else c.paper2)
            .noRippleClick(onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(16.dp), if (active) Color.White else c.ink) }
}
