/*
 * Builds the 18 dp check icon, tinted with ink, matching the icon drawn inline for the admin
 * access row.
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
 * With a null content description, accessibility services do not announce the icon.
 */
@Composable
internal fun accountSectionCheckIcon(c: ZentefenColors): @Composable () -> Unit = {
    Icon(ZentefenIcons.check, null, Modifier.size(18.dp), tint = c.ink)
}
