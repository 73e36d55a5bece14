/*
 * Renders a round icon button that ties cancelling to closing through a caller-owned MutableState
 * flag.
 */
package com.zentefen.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zentefen.app.ui.components.IconCircleButton
import com.zentefen.app.ui.icons.ZentefenIcons

// Close (X) button of the processing screen: flags the process as cancelled,
// then closes the screen.
@Composable
fun ProcessCloseButton(onClose: () -> Unit, cancelled: MutableState<Boolean>) {
    IconCircleButton(
        icon = ZentefenIcons.close,
        onClick = {
            cancelled.value = true
            onClose()
        },
    )
}
