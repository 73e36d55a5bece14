/*
 * Builds the support card body as a single row that leads to the contact flow.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.components.ChevronLeft
import com.zentefen.app.ui.theme.LocalZentefenColors

/**
 * Unlike the appearance rows, this row forwards onClick, so tapping it calls onContact; its
 * trailing slot holds only a chevron.
 */
internal fun contactCardContent(
    onContact: () -> Unit,
    c: ZentefenColors,
): @Composable ColumnScope.() -> Unit = {
    SettingRow(
        iconSlot = phoneIcon(c),
        title = "تماس با ما",
        subtitle = "ثبت درخواست و پیام به کارشناسان",
        onClick = onContact,
        endSlot = { ChevronForwardIcon() },
    )
}

@Composable
internal fun ChevronForwardIcon() = ChevronLeft(LocalZentefenColors.current.muted)
