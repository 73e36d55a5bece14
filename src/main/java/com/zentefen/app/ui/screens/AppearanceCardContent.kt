/*
 * Builds the body of the appearance settings card as a ColumnScope lambda that emits three setting
 * rows in a fixed order: interface language, Persian numerals and theme.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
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
        icon = { LanguageIcon(c) },
        title = "زبان رابط",
        desc = "فارسی (راست‌به‌چپ)",
        false,
        trailing = { LanguageTrailing(c) },
    )
    SettingRow(
        icon = { NumeralsIcon(c) },
        title = "اعداد فارسی",
        desc = "ابعاد فنی همیشه لاتین می‌مانند",
        trailing = { NumeralsTrailing(numeralsOn) },
    )
    SettingRow(
        icon = { AppearanceIcon(c) },
        title = "پوسته",
        desc = "هماهنگ با محیط کار",
        trailing = { ThemeTrailing(dark, onDarkChange) },
    )
}
