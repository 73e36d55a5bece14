/*
 * Shows the phone number a code was sent to, with a link that returns the flow to phone entry. The
 * number is passed through canonicalPhone, then readable and digits, before display. Tapping the
 * link changes the shared step state and clears formErr. It leaves phone untouched, so the earlier
 * number is still there to edit.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.digits
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.JBM
import com.zentefen.app.ui.theme.vazir

@Composable
private fun PhoneStepContent(
    c: ZentefenColors,
    phone: MutableState<String>,
    step: MutableState<AuthStep>,
    formErr: MutableState<String?>,
) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("کد ۵ رقمی بازیابی پیامک شد به:",
            style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400,
                fontSize = 11.5.sp, color = c.muted))
        Spacer(Modifier.height(4.dp))
        // The number and the change link sit on one row, separated by a fixed 10 dp gap.
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Falls back to the raw input when the number can't be normalised
            val e164 = canonicalPhone(phone.value)
            // The chain runs in a fixed order: canonicalPhone first, then readable on its result
            // or on the raw input if that result is null, then digits on the readable text.
            Text(digits(readable(e164 ?: phone.value)),
                style = TextStyle(fontFamily = JBM, fontWeight = FontWeight.W700,
                    fontSize = 13.5.sp, color = c.accent))
            Spacer(Modifier.width(10.dp))
            Text("تغییر شماره",
                style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W500,
                    fontSize = 11.sp, color = c.muted),
                modifier = Modifier.noRippleClick {
                    // Only the step value is changed here. The phone state keeps its content, so
                    // returning to PHONE_INPUT shows the number that was entered before.
                    step.value = AuthStep.PHONE_INPUT
                    // Clearing formErr stops a form error raised at this step from still showing
                    // once the phone input step is back.
                    formErr.value = null
                })
        }
    }
}
