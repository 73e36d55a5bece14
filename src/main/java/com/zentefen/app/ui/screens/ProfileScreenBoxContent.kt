/*
 * Renders the name-editing form: a text field bound to draftName, a muted hint row with a phone
 * icon, and a row of two equally weighted buttons. Every value the form reads or writes lives in
 * MutableState holders supplied by the caller, so the caller sees each change and the form redraws
 * when they change. Save passes those holders and fallbackName to saveName, which does the saving.
 * Cancel sets form back to ProfileForm.NONE and clears both the error and the notice.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ui.components.SoftButton
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir
import kotlinx.coroutines.CoroutineScope

// Name edit form: name field, read-only phone hint, and save/cancel buttons.
internal class ProfileScreenBoxContent(
    private val draftName: MutableState<String>,
    private val formError: MutableState<String?>,
    private val colors: ZentefenColors,
    private val scope: CoroutineScope,
    private val fallbackName: String,
    private val busy: MutableState<Boolean>,
    private val formNotice: MutableState<String?>,
    private val profile: MutableState<EngineerProfile>,
    private val form: MutableState<ProfileForm>,
    private val loadError: MutableState<String?>
) {
    /**
     * The box parameter is not read. The Column fills the available width by itself, and the Row
     * children use Modifier.weight, which comes from RowScope, so each button gets half the row
     * width minus the 8dp gap.
     */
    @Composable
    operator fun invoke(box: BoxScope) {
        // Children are stacked from the top-start corner inside 16dp padding. The spacers place
        // 8dp between the field and the hint, and 12dp between the hint and the buttons.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                IsoTextField(
                    draftName.value,
                    { newName: String ->
                        draftName.value = newName
                        // Each keystroke clears formError, so a validation message left over from
                        // a failed save disappears as soon as the user edits the name. The message
                        // does not wait for the next save attempt.
                        formError.value = null
                    },
                    "نام و نام خانوادگی",
                    forceLtr = false
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        Icon(
                            imageVector = ZentefenIcons.Phone,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = colors.muted
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "شماره موبایل به\u200cعنوان شناسه ورود قابل تغییر نیست.",
                            color = colors.muted,
                            style = TextStyle(
                                fontSize = 10.sp,
                                fontWeight = FontWeight.W400,
                                fontFamily = vazir
                            )
                        )
                    }
                )
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    content = {
                        SoftButton(
                            text = "ذخیره",
                            onClick = {
                                val result: Unit = saveName(scope, busy, draftName, formError, formNotice, profile, form, fallbackName, loadError)
                                return@SoftButton result
                            },
                            modifier = Modifier.weight(1f, true),
                            icon = ZentefenIcons.Check
                        )
                        SoftButton(
                            text = "انصراف",
                            onClick = {
                                form.value = ProfileForm.NONE
                                formError.value = null
                                formNotice.value = null
                            },
                            modifier = Modifier.weight(1f, true)
                        )
                    }
                )
            }
        )
    }
}
