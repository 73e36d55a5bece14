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

import com.zentefen.app.ui.icons.ZentefenIcons

@Composable
fun BoxScope.LibraryScreenRowContent(isList: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Remember keeps the same lambda across recompositions, so ViewSwitchitn receives a stable
        // onClick.
        val onGridClick = remember { {
            isList.value = false
        } }
        ViewSwitchitn(
            icon = ZentefenIcons.grid,
            active = !isList.value,
            onClick = onGridClick
        )
        val onListClick = remember { {
            isList.value = true
        } }
        ViewSwitchitn(
            icon = ZentefenIcons.list,
            active = isList.value,
            onClick = onListClick
        )
    }
}
