/*
 * Builds the body of the appearance settings card as a ColumnScope lambda that emits three setting
 * rows in a fixed order: interface language, Persian numerals and theme.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.Vazir
import com.zentefen.app.ui.theme.ZentefenColors

/**
 * Only the theme row gets a change callback (onDarkChange), and dark is handed to it as is.
 * numeralsOn reaches NumeralsTrailing with no callback, so this lambda cannot toggle it. The
 * language row takes fixed text and a positional false.
 */
internal fun appearanceCardContent(
    c: ZentefenColors,
    numeralsOn: Boolean,
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    SettingRow(
        iconSlot = { LanguageIcon(c) },
        title = "زبان رابط",
        subtitle = "فارسی (راست‌به‌چپ)",
        false,
        endSlot = { LanguageTrailing(c) },
    )
    SettingRow(
        iconSlot = { NumeralsIcon(c) },
        title = "اعداد فارسی",
        subtitle = "ابعاد فنی همیشه لاتین می‌مانند",
        endSlot = { NumeralsTrailing(numeralsOn) },
    )
    SettingRow(
        iconSlot = { AppearanceIcon(c) },
        title = "پوسته",
        subtitle = "هماهنگ با محیط کار",
        endSlot = { ThemeTrailing(dark, onDarkChange) },
    )
}

@Composable
internal fun LanguageIcon(c: ZentefenColors) =
    Text("فا", color = c.accentDeep, style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W700, fontSize = 12.sp))

@Composable
internal fun LanguageTrailing(c: ZentefenColors) = Icon(ZentefenIcons.check, null, Modifier.size(15.dp), c.accent)

@Composable
internal fun NumeralsIcon(c: ZentefenColors) =
    Text("۱۲", color = c.accentDeep, style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W700, fontSize = 11.sp))

/** Read-only state of the Persian-numerals preference. */
@Composable
internal fun NumeralsTrailing(numeralsOn: Boolean) {
    val c = LocalZentefenColors.current
    Text(if (numeralsOn) "روشن" else "خاموش", color = c.muted, style = TextStyle(fontFamily = Vazir, fontSize = 11.sp))
}

@Composable
internal fun AppearanceIcon(c: ZentefenColors) =
    Icon(if (c.isDark) ZentefenIcons.moon else ZentefenIcons.sun, null, Modifier.size(16.dp), c.accentDeep)
