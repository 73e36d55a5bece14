/*
 * Shows user feedback in two forms: a modal confirmation dialog with cancel and confirm buttons,
 * and a small toast message. Both read the palette from LocalZentefenColors, use the vazir font and
 * draw on a GlassSurface. ConfirmDialog stacks the title, the message and a row of two buttons,
 * with the confirm action drawn by the private red ConfirmButton. Neither component hides itself:
 * the caller decides when to stop composing it.
 */
package com.zentefen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.vazir

@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String = "حذف",
    dismissText: String = "انصراف",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = LocalZentefenColors.current
    // onDismiss runs both for the cancel button and for a back press or outside tap, so the caller
    // must remove the dialog there; onConfirm does not close it either.
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(radius = 24f) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 18.dp),
            ) {
                Text(
                    title,
                    color = c.ink,
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 15.sp),
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    message,
                    color = c.muted,
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 12.sp, lineHeight = 18.sp),
                )
                Spacer(Modifier.height(18.dp))
                // Each button gets weight 1f, so they split the width left after the 10dp gap
                // equally; the Row follows layout direction, so in right-to-left the dismiss
                // button sits on the right.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Height 44 matches the fixed 44dp height of ConfirmButton, keeping both
                    // buttons level.
                    SoftButton(dismissText, onDismiss, modifier = Modifier.weight(1f), height = 44)
                    Spacer(Modifier.width(10.dp))
                    ConfirmButton(confirmText, onConfirm, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The confirm button is a filled red pill with a soft red shadow and white bold text.
 */
@Composable
private fun ConfirmButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val red = Color(0xFFC0392B)
    // Same red at 20% alpha for the shadow
    val shadowColor = Color(0x33C0392B)
    // Modifier order matters: the shadow comes before clip so it is not cut away, clip comes
    // before background so the red fill takes the circle shape, and the click modifier goes last
    // so the whole pill responds.
    Box(
        modifier = modifier
            .height(44.dp)
            .shadow(8.dp, CircleShape, spotColor = shadowColor, ambientColor = shadowColor)
            .clip(CircleShape)
            .background(red)
            .noRippleClick(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = Color.White,
            style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 13.sp),
        )
    }
}

@Composable
fun AppToast(message: String, modifier: Modifier = Modifier) {
    val c = LocalZentefenColors.current
    // The Box centres the toast within whatever space the caller's modifier gives it; showing and
    // hiding the toast is up to the caller.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        GlassSurface(radius = 999f) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    message,
                    color = c.ink,
                    style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W500, fontSize = 12.sp),
                )
            }
        }
    }
}
