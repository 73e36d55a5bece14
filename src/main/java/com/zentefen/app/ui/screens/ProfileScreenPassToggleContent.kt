/*
 * Draws PassToggle with the current showPass value and inverts that state each time the toggle
 * fires.
 */
package com.zentefen.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfileScreenPassToggleContent(
    private val showPass: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        PassToggle(showPass.value, { showPass.value = !showPass.value })
    }
}
