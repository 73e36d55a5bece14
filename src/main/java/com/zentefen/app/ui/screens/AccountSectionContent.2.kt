package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zentefen.app.digits
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.ZentefenColors

// بخش حساب — بدنهٔ ستون (اعتبار + ردیف مدیریتی).
internal fun accountSectionContent(
    onCredits: (() -> Unit)?,
    c: ZentefenColors,
    snapshotState: MutableState<AccountSnapshot?>,
): @Composable ColumnScope.() -> Unit = {
    SettingRow(
        icon = { Icon(ZentefenIcons.scale, null, Modifier.size(18.dp), tint = c.ink) },
        title = "اعتبار باقی‌مانده",
        value = snapshotState.value?.let { "${it.credits.toString().digits()} واحد" } ?: "—",
        onClick = onCredits
    ) { }
    if (snapshotState.value?.role == "admin")
        SettingRow(
            icon = { Icon(ZentefenIcons.check, null, Modifier.size(18.dp), tint = c.ink) },
            title = "دسترسی مدیریتی",
            value = "این حساب اجازهٔ مدیریت پروژه‌ها را دارد"
        ) { }
}
