/*
 * Places the floating bottom nav, with LIBRARY marked active, and an optional toast at the bottom
 * center of the enclosing Box; the toast shows whenever toastMsg holds a non-null string.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zentefen.app.ui.components.AppToast
import com.zentefen.app.ui.components.FloatingBottomNav
import com.zentefen.app.ui.components.NavDest

@Composable
fun BoxScope.LibraryScreenBottomNav(
    onNav: (NavDest) -> Unit,
    toastMsg: MutableState<String?>
) {
    FloatingBottomNav(
        active = NavDest.LIBRARY,
        onNav = onNav,
        modifier =
            Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
    )
    // Reading into a local lets the null check smart-cast, and reading the state here recomposes
    // this when toastMsg changes.
    val msg = toastMsg.value
    if (msg != null) {
        AppToast(
            message = msg,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 86.dp)
        )
    }
}
