/*
 * Binds the fullname state to an AuthField, writing every edit straight through with no validation
 * or error state.
 */
package com.zentefen.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun NameFieldBody(fullname: MutableState<String>) {
    AuthField(
        value         = fullname.value,
        onValueChange = { fullname.value = it },
        placeholder   = "مثال: مهندس رضوانی"
    )
}
