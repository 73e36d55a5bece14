/*
 * Renders the one-time code input, storing edits in otpCode and clearing otpErr and formErr on
 * every change.
 */
package com.zentefen.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun OtpFieldBody(
    otpCode: MutableState<String>,
    otpErr: MutableState<String?>,
    formErr: MutableState<String?>,
) {
    AuthField(
        value         = otpCode.value,
        // Input longer than the five-digit code is ignored
        onValueChange = { if (it.length <= 5) otpCode.value = it; otpErr.value = null; formErr.value = null },
        placeholder   = "• • • • •",
        keyboardType  = KeyboardType.Number,
        isError       = otpErr.value != null
    )
}
