/*
 * Renders the password input used on the auth screens. Typing updates pass and clears both the
 * field error and the form-wide error. A tappable trailing label flips showPass, and showPass in
 * turn decides whether the field is passed isPassword, so the input is hidden while showPass is
 * false.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir

@Composable
internal fun SetPasswordBody(
    pass: MutableState<String>,
    passErr: MutableState<String?>,
    formErr: MutableState<String?>,
    showPass: MutableState<Boolean>,
    c: ZentefenColors,
) {
    // Each edit writes the new text and resets passErr and formErr, so an error shown for an
    // earlier attempt disappears as soon as the user types. hasError reflects only passErr, not
    // formErr.
    AuthField(
        value = pass.value,
        onValueChange = { pass.value = it; passErr.value = null; formErr.value = null },
        placeholder = "حداقل ۶ کاراکتر",
        keyboardType = KeyboardType.Password,
        isPassword = !showPass.value,
        isError = passErr.value != null,
        trailing = {
            Box(Modifier.fillMaxHeight()
                    .noRippleClick { showPass.value = !showPass.value }
                    .padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                // The label reads from the same showPass state the click toggles, so it switches
                // text on every tap and always matches the current isPassword value.
                Text(if (showPass.value) "پنهان" else "نمایش",
                    style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W500, fontSize = 11.sp, color = c.muted))
            }
        }
    )
}

/** فیلد رمز عبور جدید در بازیابی؛ همان فیلد تعیین رمز. */
@Composable
internal fun NewPasswordBody(
    pass: MutableState<String>, passErr: MutableState<String?>, formErr: MutableState<String?>,
    showPass: MutableState<Boolean>, c: ZentefenColors,
) = SetPasswordBody(pass, passErr, formErr, showPass, c)
