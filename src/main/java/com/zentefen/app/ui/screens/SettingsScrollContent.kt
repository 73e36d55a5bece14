/*
 * Lays out the top of the scrolling settings page: labelled display and language, account and
 * support sections, which SettingsScreen's own rows follow. The theme and contact callbacks pass
 * straight through to the card builders.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.zentefen.app.ZentefenStore
import com.zentefen.app.ui.theme.ZentefenColors

/**
 * Sign-in calls ZentefenStore.signIn directly, while credits and sign-out go to the caller. A null
 * signedInName is shown as an empty name.
 */
internal fun settingsScrollContent(
    onCredits: () -> Unit,
    onSignOut: () -> Unit,
    c: ZentefenColors,
    numeralsOn: Boolean,
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    onContact: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    SectionLabel("نمایش و زبان")
    SettingsCard(appearanceCardContent(c, numeralsOn, dark, onDarkChange))

    SectionLabel("حساب")
    AccountSection(
        fallbackName = ZentefenStore.signedInName ?: "",
        onCredits = onCredits,
        onNameChanged = { ZentefenStore.signIn(it) },
        onSignOut = onSignOut,
    )

    SectionLabel("پشتیبانی")
    SettingsCard(contactCardContent(onContact, c))
}
