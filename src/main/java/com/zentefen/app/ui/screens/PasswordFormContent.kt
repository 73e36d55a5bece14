/*
 * Renders a password-change form of three masked text fields and two buttons, all driven by
 * caller-owned MutableState holders passed in as parameters. One showPass flag controls masking
 * for every field. Editing any field clears formError. Both the keyboard Done action on the last
 * field and the submit button launch savePassword on the given scope with the same state holders.
 * Cancel closes the form by resetting form and both messages.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zentefen.app.ui.components.SoftButton
import com.zentefen.app.ui.icons.ZentefenIcons
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own, so the caller's recomposition and savePassword read and write exactly
 * the values the user types.
 */
@Composable
private fun BoxScope.PasswordFormContent(
    scope: CoroutineScope,
    curPass: MutableState<String>,
    formError: MutableState<String?>,
    showPass: MutableState<Boolean>,
    newPass: MutableState<String>,
    newPass2: MutableState<String>,
    busy: MutableState<Boolean>,
    formNotice: MutableState<String?>,
    form: MutableState<ProfileForm>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The inverted showPass drives isPassword on all three fields, but only this field shows
        // the toggle from passwordToggleContent, so one tap reveals or masks every field at once.
        IsoTextField(
            value = curPass.value,
            onValueChange = { curPass.value = it; formError.value = null },
            placeholder = "رمز عبور فعلی",
            password = !showPass.value,
            keyboardType = KeyboardType.Password,
            trailing = passwordToggleContent(showPass),
        )
        Spacer(Modifier.height(8.dp))
        IsoTextField(
            value = newPass.value,
            onValueChange = { newPass.value = it; formError.value = null },
            placeholder = "رمز عبور جدید",
            password = !showPass.value,
            keyboardType = KeyboardType.Password,
        )
        Spacer(Modifier.height(8.dp))
        IsoTextField(
            value = newPass2.value,
            onValueChange = { newPass2.value = it; formError.value = null },
            placeholder = "تکرار رمز عبور جدید",
            password = !showPass.value,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            onImeNext = {
                scope.savePassword(
                    busy = busy,
                    formError = formError,
                    formNotice = formNotice,
                    curPass = curPass,
                    newPass = newPass,
                    newPass2 = newPass2,
                    form = form,
                )
            },
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Modifier.weight(1f) on both buttons splits the row's width equally after the 8dp
            // gap.
            SoftButton(
                text = "ثبت رمز جدید",
                onClick = {
                    scope.savePassword(
                        busy = busy,
                        formError = formError,
                        formNotice = formNotice,
                        curPass = curPass,
                        newPass = newPass,
                        newPass2 = newPass2,
                        form = form,
                    )
                },
                modifier = Modifier.weight(1f),
                icon = ZentefenIcons.lock,
            )
            SoftButton(
                text = "انصراف",
                onClick = { form.value = ProfileForm.NONE; formError.value = null; formNotice.value = null },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
