/*
 * Supplies the phone glyph for the leading slot of the contact setting row.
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
 * Returns a lambda instead of drawing at once, so it fits an icon slot; the glyph is decorative,
 * 18dp and tinted c.ink.
 */
internal fun phoneIcon(c: ZentefenColors): @Composable () -> Unit = {
    Icon(ZentefenIcons.Phone, contentDescription = null, modifier = Modifier.size(18.dp), tint = c.ink)
}
