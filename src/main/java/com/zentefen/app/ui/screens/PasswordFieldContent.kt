/*
 * Renders the password input of a login form, with all its state held in Compose MutableState
 * objects that other form parts share. Typing stores the new text and clears both error messages.
 * The keyboard's Done action clears focus and passes the shared state to submitLogin. The trailing
 * icon is given showPass, which the masking flag reads.
 */
package com.zentefen.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.zentefen.app.ui.theme.ZentefenColors
import kotlinx.coroutines.CoroutineScope

internal class PasswordFieldContent(
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val onAuthenticated: (String) -> Unit,
    private val pass: MutableState<String>,
    private val passErr: MutableState<String?>,
    private val formErr: MutableState<String?>,
    private val showPass: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val registeredName: MutableState<out String?>,
    private val colors: ZentefenColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The typing handler is remembered without keys, so it keeps writing to the state objects
        // it captured on first composition.
        AuthField(
            pass.value,
            remember { { v: String -> pass.value = v; passErr.value = null; formErr.value = null } },
            "••••••••",
            KeyboardType.Password,
            // Text is masked unless the user toggled the password visible
            !showPass.value,
            passErr.value != null,
            ImeAction.Done,
            remember(focusManager, scope, prefs, onAuthenticated) { {
                // Focus is dropped before the login is submitted.
                focusManager.clearFocus()
                // Only focusManager, scope, prefs and onAuthenticated rebuild this lambda, so it
                // uses the state objects captured when it was last built.
                submitLogin(scope, passErr, formErr, phone, pass, busy, prefs, onAuthenticated, registeredName)
            } },
            {
                // The icon receives the showPass state object rather than its current value.
                PasswordFieldIcon(showPass, colors)
            },
        )
    }
}
