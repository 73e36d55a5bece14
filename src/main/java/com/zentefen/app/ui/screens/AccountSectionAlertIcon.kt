/*
 * Builds the 18 dp alert icon, tinted with ink, as a slot lambda for an account setting row.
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
 * Its size and ink tint match the scale and check icons, so rows line up.
 */
@Composable
internal fun accountSectionAlertIcon(c: ZentefenColors): @Composable () -> Unit = {
    Icon(ZentefenIcons.alert, null, Modifier.size(18.dp), tint = c.ink)
}
