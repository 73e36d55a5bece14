/*
 * Renders a contact form with name, phone, province, subject and a free-text message, then posts
 * it through ApiClient.sendContact. The five inputs live in saveable Compose state, while
 * validation errors, the send result and the in-flight flag live in plain remembered state.
 * Tapping the send button clears focus and calls submit, which checks the fields in a fixed order
 * and stops at the first failure. That failure shows up as error keys in errs, which highlight
 * fields through ContactField and contactHint, plus one message in sendError. Only a fully valid
 * form launches the network call; a success clears every field and shows the returned note.
 */
package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.api.ApiClient
import com.zentefen.app.ui.components.FlexScroll
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.ScreenTopCentered
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.vazir
import kotlinx.coroutines.launch
import com.zentefen.app.ui.components.HeaderIcon
import com.zentefen.app.ui.theme.ZentefenColors

/**
 * Counter colour thresholds for the message length: from 1800 characters the counter is more
 * opaque, and from 1950 it switches to the accent colour. Both sit below the 2000 limit enforced
 * in submit.
 */
private const val MSG_WARN_AT = 1800
private const val MSG_NEAR_AT = 1950

// Converts Persian and Arabic-Indic digits to ASCII digits.
private fun latinDigits(raw: String): String = buildString(raw.length) {
    // Each character maps to exactly one character and anything not listed passes through
    // unchanged, so the output has the input's length and "+۹۸ ۹۱۲" becomes "+98 912".
    for (ch in raw) append(when (ch) {
        '۰','٠' -> '0'; '۱','١' -> '1'; '۲','٢' -> '2'; '۳','٣' -> '3'; '۴','٤' -> '4'
        '۵','٥' -> '5'; '۶','٦' -> '6'; '۷','٧' -> '7'; '۸','٨' -> '8'; '۹','٩' -> '9'
        else -> ch
    })
}

// Maps a +98/0098/98 prefix to a leading 0; accepts only 10–11 digit numbers starting with 0.
private fun normalizePhone(raw: String): String? {
    // Digits are converted before the prefix checks, so Persian-digit input such as "+۹۸۹۱۲..."
    // still matches "+98". Only spaces and dashes are removed; parentheses or dots survive and
    // later fail the regex.
    val p = latinDigits(raw).replace(" ", "").replace("-", "")
    // The prefix branches are checked in order, so "+98" and "0098" win before the bare "98" case.
    // Example: "+98 912-345-6789" becomes "+989123456789" and then "09123456789".
    val norm = when {
        p.startsWith("+98") -> "0" + p.removePrefix("+98")
        p.startsWith("0098") -> "0" + p.removePrefix("0098")
        // A bare "98" prefix is replaced only when the whole string is 12 characters, e.g.
        // "989123456789" becomes "09123456789". A shorter string that merely starts with 98 is
        // left as is and then fails the regex because it has no leading 0.
        p.startsWith("98") && p.length == 12 -> "0" + p.removePrefix("98")
        else -> p
    }
    // Accepts 0 plus 9 or 10 digits, 10 to 11 characters in all. Empty input, letters or a missing
    // leading 0 give null, which submit treats as an invalid phone.
    return if (norm.matches(Regex("^0[0-9]{9,10}$"))) norm else null
}

/**
 * Four preset subject titles in a fixed order; the subject field on this screen is free text
 * checked only for length.
 */
internal val contactSubjects = listOf(
    "خرید بسته اعتباری شرکتی و سازمانی",
    "درخواست جلسه دمو آنلاین برای دفتر مهندسی",
    "پشتیبانی فنی و بررسی کروکی کارگاهی",
    "پیشنهاد یا گزارش باگ سامانه"
)

/**
 * onBack is passed to the top bar's back control; all other behaviour stays inside this
 * composable.
 */
@Composable
fun ContactScreen(onBack: () -> Unit) {
    val c = LocalZentefenColors.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // The five inputs use rememberSaveable, so typed text survives configuration changes such as
    // rotation.
    val fullname = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val province = rememberSaveable { mutableStateOf("") }
    val subject = rememberSaveable { mutableStateOf("") }
    val message = rememberSaveable { mutableStateOf("") }

    // These use plain remember, so error highlights, result notes and the sending flag reset to
    // empty when the state is recreated, while the typed text stays.
    val errs = remember { mutableStateOf<Set<String>>(emptySet()) }
    val sendError = remember { mutableStateOf<String?>(null) }
    val sentNote = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }

    // Old notes are cleared first, so each tap shows only the outcome of this attempt. The checks
    // then run phone, required fields, field lengths and message length, and each one returns
    // early.
    fun submit() {
        sendError.value = null; sentNote.value = null
        val name = fullname.value.trim(); val prov = province.value.trim()
        val msg = message.value.trim(); val sub = subject.value.trim()
        // The normalized number, not the raw input, is what gets sent, so the server always
        // receives the leading-0 ASCII form.
        val phoneNorm = normalizePhone(phone.value)

        val missingMsg = "نام، شماره تماس و متن پیام الزامی است."
        // The phone check comes first and also flags any empty name or message, so one tap can
        // mark up to three fields. The specific "invalid number" text is used only when name and
        // message are both present; otherwise the generic required-fields text is shown.
        if (phoneNorm == null) {
            sendError.value = if (name.isNotEmpty() && msg.isNotEmpty()) "شماره تماس معتبر نیست." else missingMsg
            val e = mutableSetOf("phone")
            if (name.isEmpty()) e.add("fullname")
            if (msg.isEmpty()) e.add("message")
            errs.value = e; return
        }
        if (name.isEmpty() || msg.isEmpty()) {
            sendError.value = missingMsg
            val e = mutableSetOf<String>()
            if (name.isEmpty()) e.add("fullname")
            if (msg.isEmpty()) e.add("message")
            errs.value = e; return
        }
        // Any one of the three lengths going over its limit flags all three fields together.
        // Example: an 81-character name marks fullname, province and subject.
        if (name.length > 80 || prov.length > 80 || sub.length > 120) {
            errs.value = setOf("fullname", "province", "subject")
            sendError.value = "طول فیلدها بیش از حد مجاز است."; return
        }
        // The message limit is checked only on submit; the text field itself accepts more than
        // 2000 characters, and the counter shows the overflow.
        if (msg.length > 2000) {
            errs.value = setOf("message")
            sendError.value = "متن پیام حداکثر ۲۰۰۰ کاراکتر است."; return
        }
        errs.value = emptySet()
        // Setting sending disables the send button's clickable until the coroutine finishes, which
        // blocks repeat taps while a request is in flight.
        sending.value = true
        // rememberCoroutineScope is tied to this composition, so leaving the screen cancels the
        // pending call.
        scope.launch {
            val r = ApiClient.sendContact(name, phoneNorm, prov, sub, msg)
            // sending is reset before the branch on the result, so the button becomes usable again
            // whether the call succeeded or failed.
            sending.value = false
            if (r.ok) {
                sentNote.value = r.message
                // Clearing the fields happens only on success; on failure the typed input stays so
                // the user can retry.
                fullname.value = ""; phone.value = ""; province.value = ""; subject.value = ""; message.value = ""
            } else {
                sendError.value = r.message
            }
        }
    }

    PhoneScreen {
        ScreenTopCentered(
            start = { topBarBack(onBack) },
            center = { topBarTitle(c) }
        )
        Spacer(Modifier.height(14.dp))
        FlexScroll {

        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text("ارتباط با پشتیبانی تَرسيمو", color = c.ink,
                style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W800, fontSize = 17.sp,
                    lineHeight = 28.sp, textDirection = TextDirection.Rtl), modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(4.dp))
            Text("لطفاً جزئیات درخواست خود را تکمیل نمایید.", color = c.muted,
                style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 11.sp,
                    lineHeight = 16.sp, textDirection = TextDirection.Rtl), modifier = Modifier.fillMaxWidth())

            // The key strings "fullname", "phone", "province", "subject" and "message" must match
            // the ones submit puts into errs and the ones contactHint recognises; a mismatch
            // silently drops the highlight or the hint.
            ContactField("نام و نام خانوادگی", fullname.value, { fullname.value = it },
                "مهندس ...", showAlert = errs.value.contains("fullname"),
                error = contactHint("fullname"))

            // The phone field uses the number keyboard and left-to-right text inside a
            // right-to-left form, so digits read in their natural order.
            ContactField("شماره تماس", phone.value, { phone.value = it },
                "۰۹۱۲۳۴۵۶۷۸۹", isLtr = true,
                keyboardType = KeyboardType.Number, showAlert = errs.value.contains("phone"),
                error = contactHint("phone"))

            ContactField("استان", province.value, { province.value = it },
                "مثلاً تهران، کرمانشاه ...", showAlert = errs.value.contains("province"),
                error = contactHint("province"))

            ContactField("موضوع درخواست", subject.value, { subject.value = it },
                "موضوع موردنظر ...", showAlert = errs.value.contains("subject"),
                error = contactHint("subject"))

            Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("متن پیام", color = c.ink,
                        style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W500, fontSize = 12.sp, textDirection = TextDirection.Rtl))
                    Spacer(Modifier.width(6.dp))
                    Text("*", color = c.accent,
                        style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 12.sp))
                }
                Spacer(Modifier.height(7.dp))
                // Character counter: brighter from MSG_WARN_AT, accent colour from MSG_NEAR_AT.
                val n = message.value.length
                // The message box is built inline instead of through ContactField. It has the same
                // fill, 12dp corners and accent stroke on error, plus a 128dp minimum height.
                Box(Modifier.fillMaxWidth().heightIn(min = 128.dp).clip(RoundedCornerShape(12.dp))
                    .background(c.paper2)
                    .then(if (errs.value.contains("message")) Modifier.drawBehind {
                        drawRoundRect(c.accent, style = Stroke(width = 1.4.dp.toPx()), cornerRadius = CornerRadius(12.dp.toPx()))
                    } else Modifier)
                    .padding(horizontal = 12.dp, vertical = 12.dp)) {
                    // The placeholder is drawn in the same Box beneath the text field and
                    // disappears as soon as any character is typed.
                    if (message.value.isEmpty()) Text("متن پیام ...", color = c.muted,
                        style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 14.sp, textDirection = TextDirection.Rtl))
                    BasicTextField(value = message.value, onValueChange = { message.value = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 128.dp),
                        singleLine = false,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                        textStyle = TextStyle(color = c.ink, fontFamily = vazir, fontWeight = FontWeight.W500,
                            fontSize = 15.sp, lineHeight = 22.sp, textDirection = TextDirection.Rtl),
                        cursorBrush = SolidColor(c.accent))
                }
                Row(modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 5.dp), verticalAlignment = Alignment.Top) {
                    // When the message is flagged, a fixed limit hint takes the start of the row
                    // and the counter shares the remaining width through the two weights.
                    if (errs.value.contains("message")) {
                        Icon(ZentefenIcons.alert, null, tint = c.accent, modifier = Modifier.size(12.dp).padding(top = 2.dp))
                        Spacer(Modifier.width(5.dp))
                        Text("متن پیام حداکثر ۲۰۰۰ کاراکتر است.", color = c.muted,
                            style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 11.sp, lineHeight = 16.sp, textDirection = TextDirection.Rtl),
                            modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(8.dp))
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        // Example: at 1799 characters the colour is muted at 0.55 alpha, at 1800
                        // to 1949 it is muted at 0.85, and from 1950 it is the accent colour.
                        Text("$n / 2000",
                            color = if (n >= MSG_NEAR_AT) c.accent else c.muted.copy(alpha = if (n >= MSG_WARN_AT) 0.85f else 0.55f),
                            style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 11.sp,
                                letterSpacing = 0.4.sp, textDirection = TextDirection.Rtl))
                    }
                }
            }

            // Shown for both validation failures and a failed send, since both write sendError.
            sendError.value?.let {
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.paper2).padding(12.dp)) {
                    Icon(ZentefenIcons.alert, null, tint = c.accent, modifier = Modifier.size(14.dp).padding(top = 1.dp))
                    Spacer(Modifier.width(9.dp))
                    Text(it, color = c.ink, style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W600, fontSize = 12.sp, lineHeight = 20.sp, textDirection = TextDirection.Rtl), modifier = Modifier.weight(1f))
                }
            }
            // Shows the message returned by a successful send; the next submit clears it.
            sentNote.value?.let {
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.paper2).padding(12.dp)) {
                    Icon(ZentefenIcons.check, null, tint = c.ink, modifier = Modifier.size(14.dp).padding(top = 1.dp))
                    Spacer(Modifier.width(9.dp))
                    Text(it, color = c.ink, style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W600, fontSize = 12.sp, lineHeight = 20.sp, textDirection = TextDirection.Rtl), modifier = Modifier.weight(1f))
                }
            }
            // Adds empty space at the end of the scrolled column below the status panels.
            Spacer(Modifier.height(96.dp))
        }

        // ── Send button
        Box(Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp, top = 8.dp)) {
            // indication = null removes the press ripple, so the only visible feedback is the
            // spinner swap. Focus is cleared before submit so the editing field gives up the
            // keyboard.
            Row(Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(12.dp))
                .background(c.accent)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() }, indication = null,
                    enabled = !sending.value) { focus.clearFocus(); submit() }
                .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                // The button's content follows sending, so it shows a spinner and progress text
                // exactly while the request runs.
                if (sending.value) {
                    CircularProgressIndicator(Modifier.size(15.dp), color = c.paper, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("در حال ارسال ...", color = c.paper,
                        style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W800, fontSize = 14.sp))
                } else {
                    Text("ارسال درخواست", color = c.paper,
                        style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W800, fontSize = 14.sp))
                    Spacer(Modifier.width(8.dp))
                    Icon(ZentefenIcons.arrowLeft, null, tint = c.paper, modifier = Modifier.size(13.dp))
                }
            }
        }
        }
    }
}

/**
 * Shared labelled input. showAlert draws the accent outline and label icon, and the hint row
 * appears only when showAlert is true and error is non-null. multiline switches the height,
 * padding, alignment, IME action and line height together.
 */
@Composable
private fun ContactField(
    label: String, value: String, onChange: (String) -> Unit, placeholder: String,
    isLtr: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text, multiline: Boolean = false,
    showAlert: Boolean = false, error: String? = null
) {
    val c = LocalZentefenColors.current
    Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = c.ink,
                style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W500, fontSize = 12.sp, textDirection = TextDirection.Rtl))
            if (showAlert) { Spacer(Modifier.width(6.dp)); Icon(ZentefenIcons.alert, null, tint = c.accent, modifier = Modifier.size(13.dp)) }
        }
        Spacer(Modifier.height(7.dp))
        // A single-line field is fixed at 52dp with zero vertical padding and its content centred
        // vertically. A multiline field grows from 128dp and starts at the top.
        Box(Modifier.fillMaxWidth().then(if (multiline) Modifier.heightIn(min = 128.dp) else Modifier.height(52.dp))
            .clip(RoundedCornerShape(12.dp))
            .background(c.paper2)
            .then(if (showAlert) Modifier.drawBehind {
                // Drawn after the background fill, so the outline sits on top of the fill and
                // appears only while showAlert is set.
                drawRoundRect(c.accent, style = Stroke(width = 1.4.dp.toPx()), cornerRadius = CornerRadius(12.dp.toPx()))
            } else Modifier)
            .padding(horizontal = 12.dp, vertical = if (multiline) 12.dp else 0.dp),
            contentAlignment = if (multiline) Alignment.TopStart else Alignment.CenterStart) {
            // The placeholder follows the same direction as the input, so the left-to-right phone
            // hint lines up with the typed digits.
            if (value.isEmpty()) Text(placeholder, color = c.muted,
                style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 14.sp,
                    textDirection = if (isLtr) TextDirection.Ltr else TextDirection.Rtl))
            // Single-line fields use ImeAction.Next so the keyboard's action key moves to the next
            // field instead of inserting a newline.
            BasicTextField(value = value, onValueChange = onChange, singleLine = !multiline,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType,
                    imeAction = if (multiline) ImeAction.Default else ImeAction.Next),
                textStyle = TextStyle(color = c.ink, fontFamily = vazir, fontWeight = FontWeight.W500, fontSize = 15.sp,
                    lineHeight = if (multiline) 22.sp else 18.sp,
                    textDirection = if (isLtr) TextDirection.Ltr else TextDirection.Rtl),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier.fillMaxWidth().then(if (multiline) Modifier.heightIn(min = 128.dp) else Modifier))
        }
        // Passing a null error still shows the outline and label icon, but no hint text.
        if (showAlert && error != null) Row(Modifier.fillMaxWidth().padding(start = 2.dp, top = 6.dp), verticalAlignment = Alignment.Top) {
            Icon(ZentefenIcons.alert, null, tint = c.accent, modifier = Modifier.padding(top = 2.dp).size(12.dp))
            Spacer(Modifier.width(5.dp))
            Text(error, color = c.muted, style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 11.sp, lineHeight = 16.sp, textDirection = TextDirection.Rtl))
        }
    }
}

// Hint shown under a field that failed validation.
internal fun contactHint(key: String): String? = when (key) {
    "fullname" -> "نام و نام خانوادگی را کامل بنویسید؛ حداکثر ۸۰ کاراکتر."
    "phone" -> "شماره همراه را با ۰۹ شروع کنید؛ ۱۰ تا ۱۱ رقم."
    "province" -> "استان یا نظام مهندسی را کوتاه بنویسید؛ حداکثر ۸۰ کاراکتر."
    "subject" -> "موضوع درخواست را کوتاه انتخاب کنید؛ حداکثر ۱۲۰ کاراکتر."
    "message" -> "متن پیام را کامل بنویسید؛ حداکثر ۲۰۰۰ کاراکتر."
    else -> null
}

@Composable
private fun topBarBack(onBack: () -> Unit) = HeaderIcon(ZentefenIcons.arrow, onBack)

@Composable
private fun topBarTitle(c: ZentefenColors) =
    Text("تماس با ما", color = c.ink, style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 16.sp))
