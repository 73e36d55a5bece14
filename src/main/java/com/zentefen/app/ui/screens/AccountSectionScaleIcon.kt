/*
 * Builds the 18 dp scale icon, tinted with ink, as a slot lambda for account setting rows.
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
 * The credits row in accountSectionContent draws this same icon inline; the null description marks
 * it as decorative.
 */
@Composable
internal fun accountSectionScaleIcon(c: ZentefenColors): @Composable () -> Unit = {
    Icon(ZentefenIcons.scale, null, Modifier.size(18.dp), tint = c.ink)
}
