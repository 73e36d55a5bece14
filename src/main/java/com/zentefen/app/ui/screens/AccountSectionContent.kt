/*
 * Renders the account card body: a header row with an avatar circle, the snapshot's name and
 * phone, and a chip that switches between entering and leaving edit mode. Every piece of state is
 * a MutableState holder passed in by the caller, so reading its value here recomposes this content
 * when the state changes. While editingState is true, two ProfileField inputs write the draft name
 * and phone, and a save row hands those holders, the coroutine scope and the callback to save.
 * savingState mutes the save label and turns off the check chip's enabled flag while it is true.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentefen.app.digits
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir

import com.zentefen.app.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the account settings card: profile header, edit toggle and the edit form. */
internal class AccountSectionContent(
    private val colors: ZentefenColors,
    private val fallbackName: String,
    private val snapshotState: MutableState<AccountSnapshot?>,
    private val editingState: MutableState<Boolean>,
    private val formErrorState: MutableState<String?>,
    private val draftNameState: MutableState<String>,
    private val draftPhoneState: MutableState<String>,
    private val noticeState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onNameChanged: (String) -> Unit,
    private val savingState: MutableState<Boolean>,
    private val reloadState: MutableIntState,
) {
    /**
     * Emits the header row and, only in edit mode, the form rows beneath it. It reads
     * snapshotState, editingState, draft and saving values during composition, so a change to any
     * of them re-runs this body.
     */
    @Composable
    operator fun invoke(settingsCard: ColumnScope) {
        // The header row vertically centres the avatar, the text column and the chip on one line,
        // with 12dp side and 14dp top and bottom padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar is a 52dp circle filled with the accent colour at 14% alpha, with a 24dp
            // accent-tinted user icon centred inside.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(colors.accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    ZentefenIcons.user,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colors.accent,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) makes the text column take all width left after the avatar, spacers and
            // chip, so the chip stays pinned to the row's end.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // A null snapshot (not loaded yet) shows fallbackName instead of an empty title.
                Text(
                    text = snapshotState.value?.fullname ?: fallbackName,
                    color = colors.ink,
                    style = TextStyle(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.W700,
                        fontFamily = vazir,
                        textDirection = TextDirection.Rtl,
                    ),
                )
                // Defaulting to an empty string lets one blank check cover both a null snapshot
                // and an empty phone.
                val phone = snapshotState.value?.phone ?: ""
                // isNotBlank also hides whitespace-only values: a phone of "  " emits neither the
                // 3dp spacer nor the text.
                if (phone.isNotBlank()) {
                    Spacer(modifier = Modifier.height(3.dp))
                    // The phone text is forced to LTR so its digit sequence keeps left-to-right
                    // order inside the right-to-left name column; the value is passed through
                    // digits first.
                    Text(
                        text = digits(phone),
                        color = colors.muted,
                        style = TextStyle(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.W400,
                            fontFamily = vazir,
                            textDirection = TextDirection.Ltr,
                        ),
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // In edit mode the chip shows the close icon and calls cancelEdit; otherwise the
            // sliders icon calls beginEdit with the fallback name, snapshot, drafts, error, notice
            // and editing states.
            if (editingState.value) {
                ActionChip(
                    icon = ZentefenIcons.close,
                    onClick = { cancelEdit(editingState, formErrorState) },
                )
            } else {
                ActionChip(
                    icon = ZentefenIcons.sliders,
                    onClick = {
                        beginEdit(
                            fallbackName,
                            snapshotState,
                            draftNameState,
                            draftPhoneState,
                            formErrorState,
                            noticeState,
                            editingState,
                        )
                    },
                )
            }
        }
        // The form exists only while editing; leaving edit mode removes these rows from
        // composition.
        if (editingState.value) {
            ProfileField(
                "\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc",
                draftNameState.value,
                {
                    // Clearing formErrorState on every keystroke drops an error left by an earlier
                    // save attempt as soon as the user edits.
                    draftNameState.value = it
                    formErrorState.value = null
                },
                false,
                KeyboardType.Text,
            )
            // The phone field differs from the name field only by its label, draft state, true as
            // the fourth argument and the Phone keyboard type.
            ProfileField(
                "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644",
                draftPhoneState.value,
                {
                    draftPhoneState.value = it
                    formErrorState.value = null
                },
                true,
                KeyboardType.Phone,
            )
            // Fixed 10sp muted hint shown under the two fields, indented 12dp to line up with
            // them.
            Text(
                text = "\u0634\u0645\u0627\u0631\u0647\u0654 \u062a\u0645\u0627\u0633\u060c \u0647\u0648\u06cc\u062a \u0648\u0631\u0648\u062f \u0634\u0645\u0627\u0633\u062a \u0648 \u0627\u0632 \u0627\u06cc\u0646\u200c\u062c\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f.",
                modifier = Modifier.padding(horizontal = 12.dp),
                color = colors.muted,
                style = TextStyle(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.W400,
                    fontFamily = vazir,
                    textDirection = TextDirection.Rtl,
                ),
            )
            // Save row: 12dp sides, 2dp top and 12dp bottom padding so it sits close to the hint
            // and closes the card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted spacer pushes the label and the check chip to the row's end.
                Spacer(modifier = Modifier.weight(1f))
                // The label colour follows savingState: muted while a save is running, accent
                // otherwise.
                Text(
                    text = "\u0630\u062e\u06cc\u0631\u0647",
                    color = if (savingState.value) colors.muted else colors.accent,
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W700,
                        fontFamily = vazir,
                        textDirection = TextDirection.Rtl,
                    ),
                )
                Spacer(modifier = Modifier.width(8.dp))
                // enabled is false while savingState is true; on click all draft, error, saving,
                // notice, editing and reload holders plus the scope and onNameChanged go to save.
                ActionChip(
                    icon = ZentefenIcons.check,
                    selected = !savingState.value,
                    onClick = {
                        save(
                            scope,
                            draftNameState,
                            draftPhoneState,
                            formErrorState,
                            savingState,
                            onNameChanged,
                            noticeState,
                            editingState,
                            reloadState,
                        )
                    },
                )
            }
        }
    }
}

// بخش حساب — بدنهٔ ستون (اعتبار + ردیف مدیریتی).
internal fun accountSectionContent(
    onCredits: (() -> Unit)?,
    c: ZentefenColors,
    snapshotState: MutableState<AccountSnapshot?>,
): @Composable ColumnScope.() -> Unit = {
    SettingRow(
        iconSlot = { Icon(ZentefenIcons.scale, null, Modifier.size(18.dp), tint = c.ink) },
        title = "اعتبار باقی‌مانده",
        subtitle = snapshotState.value?.let { "${it.credits.toString().digits()} واحد" } ?: "—",
        onClick = onCredits
    ) { }
    if (snapshotState.value?.role == "admin")
        SettingRow(
            iconSlot = { Icon(ZentefenIcons.check, null, Modifier.size(18.dp), tint = c.ink) },
            title = "دسترسی مدیریتی",
            subtitle = "این حساب اجازهٔ مدیریت پروژه‌ها را دارد"
        ) { }
}

/** Opens the edit form with drafts seeded from the loaded account. */
internal fun beginEdit(
    fallbackName: String, snapshotState: MutableState<AccountSnapshot?>, draftNameState: MutableState<String>,
    draftPhoneState: MutableState<String>, formErrorState: MutableState<String?>, noticeState: MutableState<String?>,
    editingState: MutableState<Boolean>,
) {
    draftNameState.value = snapshotState.value?.fullname ?: fallbackName
    draftPhoneState.value = snapshotState.value?.phone.orEmpty()
    formErrorState.value = null
    noticeState.value = null
    editingState.value = true
}

internal fun cancelEdit(editingState: MutableState<Boolean>, formErrorState: MutableState<String?>) {
    editingState.value = false
    formErrorState.value = null
}

/** Checks the draft name, sends the update and on success closes the form and reloads the account. */
internal fun save(
    scope: CoroutineScope, draftNameState: MutableState<String>, draftPhoneState: MutableState<String>,
    formErrorState: MutableState<String?>, savingState: MutableState<Boolean>, onNameChanged: (String) -> Unit,
    noticeState: MutableState<String?>, editingState: MutableState<Boolean>, reloadState: MutableIntState,
) {
    val fullname = draftNameState.value.trim()
    if (fullname.length < 3) {
        formErrorState.value = "نام و نام خانوادگی باید حداقل ۳ حرف باشد."
        return
    }
    formErrorState.value = null
    savingState.value = true
    scope.launch {
        val result = ApiClient.updateProfile(fullname, draftPhoneState.value.trim())
        savingState.value = false
        noticeState.value = result.message ?: "اطلاعات حساب به‌روزرسانی شد.".takeIf { result.ok }
        formErrorState.value = if (!result.ok) result.message ?: "به‌روزرسانی اطلاعات انجام نشد." else null
        if (result.ok) {
            editingState.value = false
            onNameChanged(fullname)
            reloadState.intValue += 1
        }
    }
}
