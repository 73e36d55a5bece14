/*
 * Builds the 18 dp close icon as a slot lambda; unlike the other account section icons, it uses
 * the muted tint rather than ink.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.ZentefenColors

/**
 * The null description leaves the icon decorative.
 */
@Composable
internal fun accountSectionCloseIcon(c: ZentefenColors): @Composable () -> Unit = {
    Icon(ZentefenIcons.close, null, Modifier.size(18.dp), tint = c.muted)
}
