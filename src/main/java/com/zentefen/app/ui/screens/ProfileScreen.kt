/*
 * Shows the signed-in account's details on a profile screen and lets the user edit the display
 * name and change the password. The screen keeps all of its state in remembered MutableState
 * holders: the loaded profile, a load error, which form is open, the drafts, a busy flag and the
 * error and notice messages. It hands those holders to ProfileBody with callbacks into its local
 * functions. refresh loads the account through ApiClient.me, and each save function checks its
 * input locally, calls ApiClient and records the outcome. A successful name save reloads the
 * profile afterwards. The rest of the file is shared row, notice and text-field pieces and a JSON
 * string helper.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentefen.app.api.ApiClient
import com.zentefen.app.ui.components.FlexScroll
import com.zentefen.app.ui.components.GlassSurface
import com.zentefen.app.ui.components.ChevronLeft
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.ScreenTopCentered
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.Vazir

import androidx.compose.runtime.MutableState
import com.zentefen.app.ui.components.HeaderIcon
import com.zentefen.app.ui.components.SoftButton
import com.zentefen.app.ui.theme.ZentefenColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun ProfileScreen(
    fallbackName: String,
    onBack: () -> Unit,
    onCredits: () -> Unit = {},
) {
    // The local functions below are rebuilt on every recomposition, but they capture these
    // remembered holders, so a coroutine that finishes later still writes into the state the
    // screen is currently showing.
    val c = LocalZentefenColors.current
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf<EngineerProfile?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val form = remember { mutableStateOf(ProfileForm.NONE) }
    val draftName = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val formNotice = remember { mutableStateOf<String?>(null) }
    val curPass = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    val newPass2 = remember { mutableStateOf("") }
    val showPass = remember { mutableStateOf(false) }

    // Runs the request on the composition's coroutine scope, so it is cancelled if the screen
    // leaves composition. A failed load sets only loadError and leaves any earlier profile in
    // place, so a failed reload after a save still shows the last good data.
    fun refresh() {
        scope.launch {
            val r = ApiClient.me()
            val user = r.json?.optJSONObject("user")
            // A missing body and a body without a "user" object are treated alike. The server's
            // message is preferred, with a fixed fallback text when it sends none.
            if (r.json == null || user == null) {
                loadError.value = r.message
                    ?: "اطلاعات حساب به\u200cروز نشد. دوباره تلاش کنید."
                return@launch
            }
            // A blank or absent fullname falls back to the caller's name. optInt gives 0 when
            // "credits" is missing or not numeric, so a response like {"user":{"phone":"0912"}}
            // yields fullname = fallbackName, credits = 0 and empty role.
            profile.value = EngineerProfile(
                fullname = user.jsonText("fullname").ifBlank { fallbackName },
                phone = user.jsonText("phone"),
                credits = user.optInt("credits"),
                role = user.jsonText("role"),
            )
            loadError.value = null
        }
    }

    // Keyed on Unit, so the first load happens once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { refresh() }

    // Clears leftover messages from an earlier attempt and seeds the draft with the current name.
    // If no profile has loaded yet, or its name is blank, the draft starts as fallbackName.
    fun openNameForm() {
        formError.value = null
        formNotice.value = null
        draftName.value = (profile.value?.fullname ?: "").ifBlank { fallbackName }
        form.value = ProfileForm.NAME
    }

    // The busy check drops taps while a request is in flight, so only one update is sent at a
    // time.
    fun saveName() {
        if (busy.value) return
        // Length is checked after trimming, so "  Al  " becomes "Al" with length 2 and is
        // rejected. A validation failure sets the error but leaves any earlier notice untouched.
        val name = draftName.value.trim()
        when {
            name.length < 3 -> {
                formError.value = "نام و نام خانوادگی باید حداقل ۳ حرف باشد."
                return
            }
            name.length > 80 -> {
                formError.value = "نام و نام خانوادگی بیش از حد طولانی است."
                return
            }
        }
        busy.value = true
        formError.value = null
        formNotice.value = null
        scope.launch {
            // The update sends the phone from the loaded profile together with the name. It sends
            // an empty phone if no profile has loaded.
            val r = ApiClient.updateProfile(name, profile.value?.phone.orEmpty())
            // Cleared before the result is inspected, so the form is usable again whether the call
            // succeeded or failed.
            busy.value = false
            if (r.ok) {
                formError.value = null
                formNotice.value = r.message
                form.value = ProfileForm.NONE
                // Reloads from the server, so the displayed profile reflects what was actually
                // stored rather than the local draft.
                refresh()
            } else {
                formError.value = r.message
                formNotice.value = null
            }
        }
    }

    fun savePassword() {
        if (busy.value) return
        // Unlike saveName, messages are cleared before validation, so a failed check shows only
        // its own error.
        formError.value = null
        formNotice.value = null
        // The checks run in order and stop at the first failure. Empty fields win over a short
        // password, and a short password wins over a mismatch. For example, "abc" typed twice
        // fails the 6-character rule before the match check.
        when {
            curPass.value.isEmpty() || newPass.value.isEmpty() -> {
                formError.value = "رمز عبور فعلی و رمز عبور جدید الزامی است."
                return
            }
            newPass.value.length < 6 -> {
                formError.value = "رمز عبور جدید باید حداقل ۶ کاراکتر باشد."
                return
            }
            newPass.value != newPass2.value -> {
                formError.value = "تکرار رمز عبور جدید مطابقت ندارد."
                return
            }
        }
        busy.value = true
        scope.launch {
            val r = ApiClient.changePassword(curPass.value, newPass.value)
            busy.value = false
            if (r.ok) {
                formError.value = null
                formNotice.value = r.message
                // The typed passwords are wiped only on success. After a failure they stay in the
                // fields so the user can correct them.
                curPass.value = ""
                newPass.value = ""
                newPass2.value = ""
                form.value = ProfileForm.NONE
            } else {
                formError.value = r.message
                formNotice.value = null
            }
        }
    }

    PhoneScreen {
        ScreenTopCentered(
            start = { ProfileBackButton(onBack) },
            center = { ProfileTitle(c) },
        )
        Spacer(Modifier.height(18.dp))

        FlexScroll {
            // Passes the state holders themselves rather than their current values, so ProfileBody
            // works on the same state these functions read and write.
            ProfileBody(
                fallbackName = fallbackName,
                c = c,
                profile = profile,
                loadError = loadError,
                onJumpToCredits = onCredits,
                form = form,
                draftName = draftName,
                formError = formError,
                busy = busy,
                formNotice = formNotice,
                curPass = curPass,
                showPass = showPass,
                newPass = newPass,
                newPass2 = newPass2,
                onBack = onBack,
                onOpenNameForm = { openNameForm() },
                onSaveName = { saveName() },
                onSavePassword = { savePassword() },
            )
        }
    }
}

@Composable
fun ProfileSectionLabel(text: String) {
    val c = LocalZentefenColors.current
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
        color = c.muted,
        style = TextStyle(
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = Vazir,
        ),
    )
}

/**
 * A card-style tappable row with a circular icon badge, a title over a subtitle and a trailing
 * chevron.
 */
@Composable
fun ProfileRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    val c = LocalZentefenColors.current
    GlassSurface(Modifier.fillMaxWidth(), 20.dp) {
        // noRippleClick comes before padding, so the 14.dp padding is part of the tappable area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .noRippleClick { onClick() }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Leading icon badge
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(c.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                // No content description; the title text next to it carries the meaning.
                Icon(icon, null, tint = c.accent, modifier = Modifier.size(17.dp))
            }
            Spacer(Modifier.width(11.dp))
            // The weight makes the text column take all leftover width, which pushes the chevron
            // to the far end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = c.ink,
                    style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Vazir),
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    subtitle,
                    color = c.muted,
                    style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Normal, fontFamily = Vazir),
                )
            }
            ChevronLeft(color = c.muted)
        }
    }
}

/**
 * One message banner for both outcomes. An error gets the accent colour at 13% alpha and an alert
 * icon, and a notice gets accentSoft and a check icon.
 */
@Composable
fun ProfileNotice(text: String, isError: Boolean) {
    val c = LocalZentefenColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isError) c.accent.copy(alpha = 0.13f) else c.accentSoft)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (isError) ZentefenIcons.Alert else ZentefenIcons.Check,
            null,
            tint = c.accent,
            modifier = Modifier.size(15.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            color = c.ink,
            style = TextStyle(
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Vazir,
                lineHeight = 17.sp,
            ),
        )
    }
}

/**
 * A 44.dp circular tap target around a 20.dp icon. The icon, its spoken description and its tint
 * all switch with the visible flag, and the accent tint marks the revealed state.
 */
@Composable
internal fun PassToggle(visible: Boolean, onToggle: () -> Unit) {
    val c = LocalZentefenColors.current
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .noRippleClick { onToggle() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (visible) ZentefenIcons.EyeOff else ZentefenIcons.Eye,
            if (visible) "پنهان\u200cکردن رمز" else "نمایش رمز",
            tint = if (visible) c.accent else c.muted,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * A single-line text field on a rounded, translucent box. Its placeholder sits in the same Box as
 * the field, so it lines up with typed text.
 */
@Composable
fun IsoTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    password: Boolean = false,
    forceLtr: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onImeNext: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = LocalZentefenColors.current
    // The placeholder and the input share this direction, so both start on the same side. Text
    // runs right-to-left unless the caller forces left-to-right.
    val dir = if (forceLtr) TextDirection.Ltr else TextDirection.Rtl
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(c.paper2.copy(alpha = 0.7f))
            .drawBehind {
                // Hairline outline drawn over the filled background
                drawRoundRect(
                    color = c.lineStrong.copy(alpha = 0.45f),
                    cornerRadius = CornerRadius(14.dp.toPx()),
                    style = Stroke(width = 0.5.dp.toPx()),
                )
            }
            .padding(start = 14.dp, end = 6.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn only while the value is empty and sits under the
                // transparent field. It disappears with the first typed character.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        color = c.muted,
                        style = TextStyle(
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = Vazir,
                            textDirection = dir,
                        ),
                    )
                }
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = keyboardType,
                        imeAction = imeAction,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { if (onImeNext != null) onImeNext() },
                        onNext = { if (onImeNext != null) onImeNext() },
                    ),
                    textStyle = TextStyle(
                        color = c.ink,
                        fontSize = 16.sp,
                        fontFamily = Vazir,
                        fontWeight = FontWeight.Medium,
                        textDirection = dir,
                    ),
                    cursorBrush = SolidColor(c.accent),
                )
            }
            // Placed after the weighted box, so the trailing slot keeps its own size and the input
            // shrinks to fit.
            if (trailing != null) trailing()
        }
    }
}

/**
 * Gives a plain string that is empty for any absent value. Callers can then use isBlank or ifBlank
 * checks instead of handling null. isNull covers both a missing key and an explicit JSON null, so
 * {"role":null} and {} both give "". {"fullname":"  "} also gives "", which lets ProfileScreen's
 * ifBlank substitute the fallback name.
 */
fun JSONObject.jsonText(key: String): String {
    if (isNull(key)) return ""
    val value = optString(key)
    // Blank values and the literal text "null" count as missing.
    return if (value.isBlank() || value == "null") "" else value
}

@Composable
internal fun ProfileBackButton(onBack: () -> Unit) = HeaderIcon(ZentefenIcons.arrow, onBack)

@Composable
internal fun ProfileTitle(c: ZentefenColors) =
    Text("حساب کاربری", color = c.ink, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Vazir))

/** Account card, its messages, the rows that open each form and the open form itself. */
@Composable
internal fun ProfileBody(
    fallbackName: String, c: ZentefenColors, profile: MutableState<EngineerProfile?>, loadError: MutableState<String?>,
    onJumpToCredits: () -> Unit, form: MutableState<ProfileForm>, draftName: MutableState<String>,
    formError: MutableState<String?>, busy: MutableState<Boolean>, formNotice: MutableState<String?>,
    curPass: MutableState<String>, showPass: MutableState<Boolean>, newPass: MutableState<String>,
    newPass2: MutableState<String>, onBack: () -> Unit, onOpenNameForm: () -> Unit,
    onSaveName: () -> Unit, onSavePassword: () -> Unit,
) {
    val p = profile.value
    val close = { form.value = ProfileForm.NONE; formError.value = null; formNotice.value = null }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GlassSurface(Modifier.fillMaxWidth(), 20.dp) {
            Column(Modifier.padding(16.dp)) {
                Text(p?.fullname ?: fallbackName, color = c.ink, style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = Vazir))
                Text(p?.phone.orEmpty(), color = c.muted, style = TextStyle(fontSize = 12.sp, fontFamily = Vazir))
                Text("اعتبار: ${p?.credits ?: 0}", color = c.accent, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Vazir))
            }
        }
        loadError.value?.let { ProfileNotice(it, isError = true) }
        formError.value?.let { ProfileNotice(it, isError = true) }
        formNotice.value?.let { ProfileNotice(it, isError = false) }
        ProfileSectionLabel("حساب")
        ProfileRow(ZentefenIcons.Person, "ویرایش نام", "نام نمایش داده‌شده در حساب", onOpenNameForm)
        if (form.value == ProfileForm.NAME) GlassSurface(Modifier.fillMaxWidth(), 20.dp) {
            Column(Modifier.padding(16.dp)) {
                IsoTextField(draftName.value, { draftName.value = it; formError.value = null }, "نام و نام خانوادگی",
                    imeAction = ImeAction.Done, onImeNext = onSaveName)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SoftButton(text = "ذخیره", onClick = onSaveName, modifier = Modifier.weight(1f), icon = ZentefenIcons.Check)
                    SoftButton(text = "انصراف", onClick = close, modifier = Modifier.weight(1f))
                }
            }
        }
        ProfileRow(ZentefenIcons.Lock, "تغییر رمز عبور", "رمز فعلی و رمز جدید", {
            formError.value = null; formNotice.value = null; form.value = ProfileForm.PASSWORD
        })
        if (form.value == ProfileForm.PASSWORD) GlassSurface(Modifier.fillMaxWidth(), 20.dp) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                IsoTextField(curPass.value, { curPass.value = it; formError.value = null }, "رمز عبور فعلی", password = !showPass.value,
                    keyboardType = KeyboardType.Password, trailing = { ProfileScreenPassToggleContent(showPass)() })
                IsoTextField(newPass.value, { newPass.value = it; formError.value = null }, "رمز عبور جدید", password = !showPass.value,
                    keyboardType = KeyboardType.Password)
                IsoTextField(newPass2.value, { newPass2.value = it; formError.value = null }, "تکرار رمز عبور جدید", password = !showPass.value,
                    keyboardType = KeyboardType.Password, imeAction = ImeAction.Done, onImeNext = onSavePassword)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SoftButton(text = "ثبت رمز جدید", onClick = onSavePassword, modifier = Modifier.weight(1f), icon = ZentefenIcons.Lock)
                    SoftButton(text = "انصراف", onClick = close, modifier = Modifier.weight(1f))
                }
            }
        }
        ProfileRow(ZentefenIcons.Shield, "اعتبار حساب", "خرید و سوابق اعتبار", onJumpToCredits)
    }
}

/** Name save on caller-held state: checks the draft, updates the account and reloads it into [profile]. */
internal fun saveName(
    scope: CoroutineScope, busy: MutableState<Boolean>, draftName: MutableState<String>, formError: MutableState<String?>,
    formNotice: MutableState<String?>, profile: MutableState<EngineerProfile>, form: MutableState<ProfileForm>,
    fallbackName: String, loadError: MutableState<String?>,
) {
    if (busy.value) return
    val name = draftName.value.trim()
    formError.value = when {
        name.length < 3 -> "نام و نام خانوادگی باید حداقل ۳ حرف باشد."
        name.length > 80 -> "نام و نام خانوادگی بیش از حد طولانی است."
        else -> null
    }
    if (formError.value != null) return
    busy.value = true
    formNotice.value = null
    scope.launch {
        val r = ApiClient.updateProfile(name, profile.value.phone)
        busy.value = false
        if (!r.ok) { formError.value = r.message; return@launch }
        formNotice.value = r.message
        form.value = ProfileForm.NONE
        val user = ApiClient.me().json?.optJSONObject("user")
        if (user == null) loadError.value = "اطلاعات حساب به\u200cروز نشد. دوباره تلاش کنید."
        else {
            profile.value = EngineerProfile(user.jsonText("fullname").ifBlank { fallbackName }, user.jsonText("phone"), user.optInt("credits"), user.jsonText("role"))
            loadError.value = null
        }
    }
}

internal fun saveProfileName(
    scope: CoroutineScope, busy: MutableState<Boolean>, draftName: MutableState<String>, formError: MutableState<String?>,
    formNotice: MutableState<String?>, profile: MutableState<EngineerProfile>, form: MutableState<ProfileForm>,
    loadError: MutableState<String?>,
) = saveName(scope, busy, draftName, formError, formNotice, profile, form, "", loadError)

/** Password change on caller-held state, with the same checks as the profile screen's own. */
internal fun CoroutineScope.savePassword(
    busy: MutableState<Boolean>, formError: MutableState<String?>, formNotice: MutableState<String?>,
    curPass: MutableState<String>, newPass: MutableState<String>, newPass2: MutableState<String>, form: MutableState<ProfileForm>,
) {
    if (busy.value) return
    formNotice.value = null
    formError.value = when {
        curPass.value.isEmpty() || newPass.value.isEmpty() -> "رمز عبور فعلی و رمز عبور جدید الزامی است."
        newPass.value.length < 6 -> "رمز عبور جدید باید حداقل ۶ کاراکتر باشد."
        newPass.value != newPass2.value -> "تکرار رمز عبور جدید مطابقت ندارد."
        else -> null
    }
    if (formError.value != null) return
    busy.value = true
    launch {
        val r = ApiClient.changePassword(curPass.value, newPass.value)
        busy.value = false
        if (!r.ok) { formError.value = r.message; return@launch }
        formNotice.value = r.message
        curPass.value = ""; newPass.value = ""; newPass2.value = ""
        form.value = ProfileForm.NONE
    }
}
