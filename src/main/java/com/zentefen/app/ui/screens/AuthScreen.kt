/*
 * Runs a phone-number sign-in flow in Compose. The user enters a mobile number, and a server
 * lookup decides between password login and registration with an SMS code; a forgotten password
 * can be reset with an SMS code. AuthScreen keeps every field, error, step and countdown in
 * remembered state. Its local submit functions check input, call ApiClient in a coroutine, and
 * then either move to the next step or put the server message in a banner. Each successful login,
 * registration or reset stores the canonical phone and a display name in private
 * SharedPreferences, removes the raw-password key, and passes the name to onAuthenticated. The
 * lower group of top-level functions repeats the same submit logic over MutableState holders
 * passed in by a caller.
 */
package com.zentefen.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.api.ApiClient
import com.zentefen.app.ui.components.*
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.*
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.painterResource
import com.zentefen.app.R

// مسیر احراز هویت.
//
// شناسهٔ کاربری = شمارهٔ موبایل ۱۱ رقمی (۰۹xx). مراحل:
//   PHONE_INPUT    — ورود شمارهٔ موبایل و بررسی وجود حساب
//   REGISTER_OTP   — ثبت‌نام با کد پیامکی، نام (اختیاری) و رمز؛ پس از موفقیت خودکار وارد می‌شود
//   PASSWORD_INPUT — ورود با رمز عبور
//   FORGOT_OTP / RESET_PASSWORD — بازیابی رمز عبور با کد پیامکی

/** حداقل طول رمز عبور: ۶ کاراکتر. */
private const val PWD_MIN = 6

/** رنگ خطای اعتبارسنجی. */
private val ErrRed = Color(0xFFE5484D)

/**
 * SharedPreferences file name and session keys. The file is opened with MODE_PRIVATE, and every
 * success path writes only the phone and display name under these keys.
 */
private const val PREFS = "zentefen_store"
private const val K_PHONE = "auth_phone"
private const val K_NAME = "auth_name"
/**
 * کلید رمز عبور خام (بدون هش) در SharedPreferences؛ دیگر چیزی زیر آن ذخیره نمی‌شود و هر ورود آن را پاک می‌کند.
 */
private const val K_PWD_RAW = "auth_password"


/**
 * تبدیل اعداد فارسی/عربی به لاتین جهت اعتبارسنجی.
 */
private fun latinDigits(s: String): String = buildString(s.length) {
    // Walks each character once. Anything outside the two digit ranges, including ASCII digits,
    // letters and separators, is copied unchanged, so the output has the same length as the input.
    for (c in s) {
        // Both ranges are contiguous in Unicode, so the distance from that range's zero is the
        // digit value. For example, Persian five minus Persian zero is 5, and '0' + 5 gives '5'.
        when (c) {
            in '۰'..'۹' -> append('0' + (c - '۰'))
            in '٠'..'٩' -> append('0' + (c - '٠'))
            else -> append(c)
        }
    }
}

/**
 * نرمال‌سازی شمارهٔ موبایل به قالب ۰۹xxxxxxxxx؛ در غیر این صورت null.
 */
internal fun canonicalPhone(raw: String): String? {
    // Digits are converted to Latin first, so the filter and the ASCII regex below see the same
    // characters. The filter keeps only digits and plus signs, so '+98 (912) 345-6789' becomes
    // '+989123456789'.
    val latin = latinDigits(raw).filter { it.isDigit() || it == '+' }
        .replace(" ", "").replace("-", "")
    // +989… / 0098… / 98… → 09…
    val norm = when {
        // Each prefix rule replaces the country code with a single leading zero, so
        // '+989123456789' becomes '09123456789'.
        latin.startsWith("+98") -> "0" + latin.removePrefix("+98")
        // Same rewrite for the international 00 form: '00989123456789' becomes '09123456789'.
        latin.startsWith("0098") -> "0" + latin.removePrefix("0098")
        // The bare 98 prefix is rewritten only when the string has exactly 12 digits. So
        // '989123456789' becomes '09123456789', while other strings starting with 98 pass through
        // unchanged and are judged by the final pattern.
        latin.startsWith("98") && latin.length == 12 -> "0" + latin.removePrefix("98")
        else -> latin
    }
    // Accepts exactly 11 ASCII digits starting with 09. Anything shorter, longer or with a
    // leftover plus sign gives null, and every caller treats null as invalid input.
    return norm.takeIf { it.matches(Regex("^09\\d{9}$")) }
}

/**
 * نمایش خوانای شمارهٔ موبایل ۱۱ رقمی به صورت `xxx xxxx xxxx` با ارقام لاتین.
 */
internal fun readable(raw: String): String =
    latinDigits(raw).replace(Regex("^(\\d{3})(\\d{4})(\\d{4})$"), "$1 $2 $3")

/**
 * Hosts the whole flow as one stateful composable. All state below is remembered, so it survives
 * recomposition but starts again at PHONE_INPUT when the composable leaves and re-enters
 * composition. Each successful request calls onAuthenticated once, with the same name that was
 * saved locally.
 */
@Composable
fun AuthScreen(
    mode: AuthMode = AuthMode.LOGIN,
    onAuthenticated: (userName: String) -> Unit,
) {
    // Theme colours from the composition local, used for the accent, ink and muted tones
    // throughout the form.
    val t = LocalZentefenColors.current
    val ctx = LocalContext.current
    val focus = LocalFocusManager.current
    // Coroutine scope tied to this composable; requests launched in it are cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so the preferences lookup runs once per composition instance rather than on every
    // recomposition.
    val prefs = remember { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    // Current step of the flow. Changing it swaps the form block shown below and also restarts the
    // countdown effect.
    var step by remember { mutableStateOf(AuthStep.PHONE_INPUT) }
    // Raw text as typed. It is canonicalised on each submit but never rewritten, so the number
    // chips pass the typed form through readable().
    var phone by remember { mutableStateOf("") }
    // One password holder is shared by login, registration and reset. Each move into a new form
    // clears it, so a password does not carry over between steps.
    var pass by remember { mutableStateOf("") }
    // Holds at most five ASCII digits; the code fields' onValueChange enforces this.
    var otp by remember { mutableStateOf("") }
    var fullname by remember { mutableStateOf("") }
    // Name returned by the phone check. It feeds the welcome title and takes priority over the
    // login response when choosing the display name.
    var knownName by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }

    // Field errors appear under their fields, and formErr holds server or network messages for the
    // banner at the top. Each is cleared when the user edits the matching field or submits again.
    var phoneErr by remember { mutableStateOf<String?>(null) }
    var passErr by remember { mutableStateOf<String?>(null) }
    var otpErr by remember { mutableStateOf<String?>(null) }
    var formErr by remember { mutableStateOf<String?>(null) }
    // True while a submit request is running; it disables the primary button so a second tap
    // cannot send a duplicate request.
    var busy by remember { mutableStateOf(false) }
    // Seconds left before the resend link appears; the countdown effect below resets it to 120.
    var secs by remember { mutableIntStateOf(120) }
    // Incremented to restart the countdown without changing step, for example after a successful
    // resend.
    var timerKey by remember { mutableIntStateOf(0) }

    // راهنمای OTP از بک‌اند گرفته می‌شود.
    val defaultOtpHint = "کد ۵ رقمی درج‌شده در پیامک را وارد نمایید (پیشوند تستی ابتدای پیامک، به دلیل الزامات فنی اپراتور مخابرات است)."
    // Null until the first fetch returns; while it is null the UI shows defaultOtpHint instead.
    var otpHint by remember { mutableStateOf<ApiClient.OtpHint?>(null) }
    // Keyed on Unit, so the hint is requested once when the screen enters composition.
    LaunchedEffect(Unit) {
        otpHint = ApiClient.fetchOtpHint()
    }

    // Restarts whenever step or timerKey changes: Compose cancels the running loop and starts a
    // new one, so a resend never leaves two loops decrementing secs.
    LaunchedEffect(step, timerKey) {
        // In other steps the body does nothing. Entering such a step therefore also ends any
        // countdown left from the previous step.
        if (step == AuthStep.REGISTER_OTP || step == AuthStep.RESET_PASSWORD) {
            // 120 seconds shows as 02:00; after 45 ticks secs is 75, shown as 01:15.
            secs = 120
            // با ورود به این مرحله یا ارسال مجدد، راهنمای کد تازه‌سازی و شمارش معکوس از نو شروع می‌شود
            runCatching { otpHint = ApiClient.fetchOtpHint() }
            // One decrement per second until zero. At zero the OTP hint is hidden, and in
            // registration the resend link replaces the countdown.
            while (secs > 0) {
                delay(1000)
                secs -= 1
            }
        }
    }

    // Checks the typed number, asks the server whether an account exists, and routes to password
    // login or registration. knownName is refreshed from the response in both cases.
    fun submitPhone() {
        phoneErr = null; formErr = null
        // The server receives the canonical form; for example, a number typed in Persian digits is
        // sent as '09123456789'.
        val p = canonicalPhone(phone.trim())
        if (p == null) {
            phoneErr = "شماره موبایل وارد شده معتبر نیست (نمونه: ۰۹۱۲۳۴۵۶۷۸۹)"
            return
        }
        // Set before launching so the button is disabled at once. It is cleared as soon as the
        // response arrives, before either branch runs.
        busy = true
        scope.launch {
            val r = ApiClient.checkPhone(p)
            busy = false
            val obj = r.json
            // Only an ok response with a JSON body counts as success. An ok response without a
            // body goes to the error branch and shows r.message or the generic network text.
            if (r.ok && obj != null) {
                // A missing exists field defaults to false, which sends the user to registration.
                val exists = obj.optBoolean("exists", false)
                knownName = obj.optString("fullname") ?: ""
                if (exists) {
                    // حساب وجود دارد → ورود با رمز عبور
                    pass = ""; passErr = null
                    step = AuthStep.PASSWORD_INPUT
                } else {
                    // شمارهٔ جدید → ثبت‌نام: نام + OTP + رمز
                    otp = ""; pass = ""; otpErr = null; passErr = null
                    // Incrementing timerKey in the same update as the step change starts a fresh
                    // 120-second window for the new code form.
                    timerKey++
                    step = AuthStep.REGISTER_OTP
                }
            } else {
                // خطای بک‌اند — نمایش در بنر.
                formErr = r.message
                    ?: "خطا در بررسی شماره موبایل. لطفاً اینترنت خود را بررسی کنید."
            }
        }
    }

    // Password login for an existing account. The phone is canonicalised again from the field; the
    // password step has no phone field, so the number there is the one that already passed
    // submitPhone.
    fun submitLogin() {
        passErr = null; formErr = null
        val p = canonicalPhone(phone.trim()) ?: return
        // حداقل طول رمز عبور: ۶ کاراکتر
        if (pass.length < PWD_MIN) {
            passErr = "رمز عبور باید حداقل 6 کاراکتر باشد."
            return
        }
        busy = true
        scope.launch {
            val r = ApiClient.login(p, pass)
            busy = false
            if (r.ok) {
                // A missing user object or name gives an empty string here, and the fallback chain
                // below handles it.
                val n = r.json?.optJSONObject("user")?.optString("fullname") ?: ""
                // Priority is the name from the phone check, then the login response, then a fixed
                // default title, so the saved name is never blank.
                val name = knownName.ifBlank { n.ifBlank { "مهندس" } }
                // ذخیرهٔ نشست محلی بدون رمز؛ رمز خامی که پیش‌تر ذخیره شده بود پاک می‌شود
                prefs.edit().putString(K_PHONE, p).putString(K_NAME, name)
                    .remove(K_PWD_RAW).apply()
                // Called after apply() has updated the in-memory preferences; the disk write
                // continues in the background.
                onAuthenticated(name)
            } else {
                // Any failure, including a network error, shows the server message if there is
                // one, otherwise a wrong-password text.
                formErr = r.message ?: "رمز عبور وارد شده اشتباه است."
            }
        }
    }

    // Creates the account with the SMS code, the optional name and the password. A successful
    // response goes straight to saving the session and onAuthenticated, with no separate login
    // call.
    fun submitRegisterOtp() {
        otpErr = null; passErr = null; formErr = null
        val p = canonicalPhone(phone.trim()) ?: return
        // The field filter already limits otp to five digits, so passing this length check means
        // exactly five digits.
        val code = latinDigits(otp).trim()
        if (code.length < 5) {
            otpErr = "کد تأیید ۵ رقمی پیامک‌شده را وارد کنید."
            return
        }
        if (pass.length < PWD_MIN) {
            passErr = "رمز عبور باید حداقل 6 کاراکتر باشد."
            return
        }
        busy = true
        scope.launch {
            // The name is sent trimmed and may be empty, since the name field is optional.
            val r = ApiClient.registerOtp(p, code, pass, fullname.trim())
            busy = false
            if (r.ok) {
                val n = r.json?.optJSONObject("user")?.optString("fullname") ?: ""
                // On this path the typed name wins over the server's copy. An empty name falls
                // back to the response name, then to the default title.
                val name = fullname.trim().ifBlank { n.ifBlank { "مهندس" } }
                // پس از ثبت‌نام موفق، کاربر خودکار وارد سامانه می‌شود.
                prefs.edit().putString(K_PHONE, p).putString(K_NAME, name)
                    .remove(K_PWD_RAW).apply()
                onAuthenticated(name)
            } else {
                formErr = r.message ?: "کد تأیید وارد شده اشتباه است یا منقضی شده."
            }
        }
    }

    // شروع بازیابی رمز عبور — ارسال کد OTP
    fun requestForgotPassword() {
        // Starts the reset path. It sends an SMS code to the typed number, and only if the send
        // succeeds does it switch to RESET_PASSWORD with the code and password cleared.
        formErr = null
        val p = canonicalPhone(phone.trim()) ?: return
        busy = true
        scope.launch {
            val r = ApiClient.sendOtp(p)
            busy = false
            if (r.ok) {
                otp = ""; pass = ""; otpErr = null; passErr = null
                // Starts a fresh 120-second window so the hint is shown for the newly sent code.
                timerKey++
                step = AuthStep.RESET_PASSWORD
            } else {
                formErr = r.message ?: "خطا در ارسال کد پیامکی."
            }
        }
    }

    // Resets the password with the SMS code and then signs in. The same local checks as
    // registration run first, with reset-specific wording.
    fun submitResetPassword() {
        otpErr = null; passErr = null; formErr = null
        val p = canonicalPhone(phone.trim()) ?: return
        val code = latinDigits(otp).trim()
        if (code.length < 5) {
            otpErr = "کد تأیید پیامک‌شده را وارد نمایید."
            return
        }
        if (pass.length < PWD_MIN) {
            passErr = "رمز عبور جدید باید حداقل 6 کاراکتر باشد."
            return
        }
        busy = true
        scope.launch {
            val r = ApiClient.resetPassword(p, code, pass)
            busy = false
            if (r.ok) {
                val n = r.json?.optJSONObject("user")?.optString("fullname") ?: ""
                // No name is typed on this path, so only the server's name or the default title is
                // used; knownName is not consulted.
                val name = n.ifBlank { "مهندس" }
                // بازیابی موفق با کد پیامکی — کاربر بلافاصله و به صورت خودکار وارد سامانه می‌شود.
                prefs.edit().putString(K_PHONE, p).putString(K_NAME, name)
                    .remove(K_PWD_RAW).apply()
                onAuthenticated(name)
            } else {
                formErr = r.message ?: "کد تأیید نامعتبر است یا منقضی شده."
            }
        }
    }

    // Requests a new SMS code without setting busy. On success it only increments timerKey, which
    // restarts the countdown and fetches the hint again.
    fun resendOtp() {
        val p = canonicalPhone(phone.trim()) ?: return
        scope.launch {
            val r = ApiClient.sendOtp(p)
            // A failed send leaves secs at zero, so in registration the resend link stays
            // available for another try.
            if (r.ok) timerKey++
            else formErr = r.message ?: "خطا در ارسال مجدد کد پیامکی."
        }
    }

    // The step decides the title, the description and which form block is rendered inside the
    // scrolling container.
    PhoneScreen {
        FlexScroll {
            // The else branch covers REGISTER_OTP and any step not listed here.
            val stepTitle = when (step) {
                AuthStep.PHONE_INPUT -> "ورود / ثبت‌نام"
                AuthStep.FORGOT_OTP -> "بازیابی رمز عبور"
                AuthStep.RESET_PASSWORD -> "بازیابی رمز عبور"
                AuthStep.PASSWORD_INPUT -> "ورود به سامانه"
                else -> "ثبت‌نام در سامانه"
            }
            val stepDesc = when (step) {
                AuthStep.PHONE_INPUT -> "وارد کردن شماره موبایل برای تعیین وضعیت حساب کاربری."
                AuthStep.FORGOT_OTP -> "کد پیامکی و رمز عبور جدید خود را وارد کنید."
                AuthStep.RESET_PASSWORD -> "کد پیامکی و رمز عبور جدید خود را وارد کنید."
                AuthStep.PASSWORD_INPUT -> "وارد کردن رمز عبور برای ورود به حساب کاربری."
                else -> "تعریف رمز عبور و تایید پیامکی جهت ایجاد حساب کاربری."
            }

            // formErr is shown once at the top for every step, so a server message stays visible
            // until a submit or one of the change links clears it.
            AuthShell(title = stepTitle, description = stepDesc) {
                AuthErrorBanner(formErr)
                when (step) {
                    AuthStep.PHONE_INPUT -> {
                        Spacer(Modifier.height(18.dp))
                        Field("شماره موبایل", ZentefenIcons.Phone) {
                            AuthField(
                                value = phone, onValueChange = { phone = it; phoneErr = null },
                                placeholder = "۰۹۱۲۳۴۵۶۷۸۹", keyboardType = KeyboardType.Phone,
                                isError = phoneErr != null, imeAction = ImeAction.Next,
                                onDone = { focus.clearFocus(); submitPhone() },
                            )
                        }
                        AuthError(phoneErr) // خطای اعتبارسنجی شماره موبایل
                        Spacer(Modifier.height(18.dp))
                        // Disabled while busy, so a second tap cannot start another checkPhone
                        // request.
                        PrimaryButton("ادامه", ZentefenIcons.Arrow, disabled = busy) { focus.clearFocus(); submitPhone() }
                    }

                    // مسیر بازیابی رمز عبور برای شمارهٔ موبایل ثبت‌شده
                    AuthStep.FORGOT_OTP -> {
                        // Reached from the password step. The phone field is editable again here,
                        // so the code can be sent to a corrected number.
                        Spacer(Modifier.height(18.dp))
                        Field("شماره موبایل", ZentefenIcons.Phone) {
                            AuthField(
                                value = phone, onValueChange = { phone = it; phoneErr = null },
                                placeholder = "۰۹۱۲۳۴۵۶۷۸۹", keyboardType = KeyboardType.Phone,
                                isError = phoneErr != null, imeAction = ImeAction.Next,
                                onDone = { focus.clearFocus(); requestForgotPassword() },
                            )
                        }
                        AuthError(phoneErr)
                        Spacer(Modifier.height(18.dp))
                        PrimaryButton("ارسال کد تأیید", ZentefenIcons.Arrow, disabled = busy) { focus.clearFocus(); requestForgotPassword() }
                        Spacer(Modifier.height(16.dp))
                        SubmitHint("کد تأیید به شماره موبایل مرتبط با حساب کاربری پیامک می‌شود.")
                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            // Going back clears the code and password but keeps the typed number
                            // for the next check.
                            Text(text = "بازگشت به ورود کاربری", color = t.accent, style = UiText(12.5f, FontWeight.W600),
                                modifier = Modifier.clickable { step = AuthStep.PHONE_INPUT; otp = ""; pass = "" }.padding(6.dp))
                        }
                    }

                    // Registration form: a number chip with a change link, then the code, the
                    // optional name and the password, then a resend control driven by secs.
                    AuthStep.REGISTER_OTP -> {
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            // The chip groups the typed number with readable(), so '09123456789'
                            // shows as '091 2345 6789'.
                            Text(
                                text = readable(phone) + " ·",
                                color = t.ink, style = TextStyle(fontFamily = Num, fontWeight = FontWeight.W700, fontSize = 12.sp, letterSpacing = 0.4.sp),
                                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(t.chipBg).padding(horizontal = 10.dp, vertical = 4.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(text = "تغییر", color = t.accent, style = UiText(12f, FontWeight.W600),
                                modifier = Modifier.clickable {
                                    // Change returns to the phone step and clears everything typed
                                    // here along with all errors, so the next check starts from a
                                    // clean form.
                                    step = AuthStep.PHONE_INPUT; otp = ""; pass = ""; fullname = ""
                                    phoneErr = null; otpErr = null; passErr = null; formErr = null
                                }.padding(horizontal = 6.dp, vertical = 4.dp))
                        }
                        // Input is converted to Latin digits, non-digits are dropped and only the
                        // first five are kept; for example, pasting '۱۲-۳۴۵۶' stores '12345'.
                        Field("کد ۵ رقمی پیامک شده", ZentefenIcons.Shield) {
                            AuthField(
                                value = otp, onValueChange = { otp = latinDigits(it).filter { c -> c.isDigit() }.take(5); otpErr = null },
                                placeholder = "۰ ۰ ۰ ۰ ۰", keyboardType = KeyboardType.Number,
                                isError = otpErr != null, imeAction = ImeAction.Next,
                                onDone = { focus.clearFocus(); submitRegisterOtp() },
                            )
                        }
                        // راهنمای OTP تا پایان زمان نمایش داده می‌شود.
                        if (secs > 0) {
                            // When the fetch succeeded, the server's hint and note are joined with
                            // a space; otherwise the built-in text is shown.
                            OtpHintBox(otpHint?.let { "${it.hint} ${it.note}" } ?: defaultOtpHint)
                        }
                        AuthError(otpErr)
                        Spacer(Modifier.height(16.dp))
                        // Not validated; the trimmed value is sent as the account name.
                        Field("نام و نام خانوادگی (اختیاری)", ZentefenIcons.Person) {
                            AuthField(
                                value = fullname, onValueChange = { fullname = it },
                                placeholder = "مثلاً مهندس حسینی", imeAction = ImeAction.Next,
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        Field("رمز عبور (حداقل ۶ کاراکتر)", ZentefenIcons.Lock) {
                            AuthField(
                                value = pass, onValueChange = { pass = it; passErr = null },
                                placeholder = "••••••", keyboardType = KeyboardType.Password,
                                isPassword = !showPass, isError = passErr != null, imeAction = ImeAction.Done,
                                onDone = { focus.clearFocus(); submitRegisterOtp() },
                                trailing = {
                                    Icon(
                                        if (showPass) ZentefenIcons.EyeOff else ZentefenIcons.Eye, null,
                                        Modifier.clip(CircleShape).clickable { showPass = !showPass }.padding(10.dp).size(18.dp),
                                        tint = t.muted,
                                    )
                                },
                            )
                        }
                        AuthError(passErr)
                        Spacer(Modifier.height(18.dp))
                        PrimaryButton("ثبت‌نام و ورود", ZentefenIcons.Arrow, disabled = busy) { focus.clearFocus(); submitRegisterOtp() }
                        Spacer(Modifier.height(16.dp))
                        // «ارسال مجدد» پس از پایان زمان؛ قبل از آن فقط شمارش معکوس.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            // Countdown phase: the resend link stays hidden until secs reaches
                            // zero.
                            if (secs > 0) {
                                Text("ارسال مجدد در ", color = t.muted, style = UiText(11f))
                                // String.format follows the default locale and may produce Persian
                                // digits, which readable() converts to Latin. The 5-character text
                                // does not match its 11-digit pattern, so it is not regrouped; 75
                                // shows as '01:15'.
                                Text(
                                    text = readable(String.format("%02d:%02d", secs / 60, secs % 60)),
                                    color = t.ink, style = TextStyle(fontFamily = Num, fontWeight = FontWeight.W600, fontSize = 11.sp),
                                )
                            } else {
                                // After the timer ends, tapping sends a new code. A successful
                                // send increments timerKey and brings the countdown back.
                                Text(
                                    "ارسال مجدد کد ۵ رقمی", color = t.accent, style = UiText(12.5f, FontWeight.W600),
                                    modifier = Modifier.clickable { resendOtp() }.padding(6.dp),
                                )
                            }
                        }
                    }

                    // Password step for an existing account, inside a card whose title greets the
                    // user by knownName when the phone check returned one.
                    AuthStep.PASSWORD_INPUT -> {
                        Spacer(Modifier.height(10.dp))
                        // سربرگ کارت: خوش‌آمد با نام ثبت‌شده، در غیر این صورت «ورود کاربری».
                        val cardTitle = if (knownName.isNotBlank()) "خوش آمدید، ${knownName}" else "ورود کاربری"
                        FormCard(cardTitle) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(ZentefenIcons.Phone, null, Modifier.size(15.dp), tint = t.accent)
                                Spacer(Modifier.width(7.dp))
                                Text(readable(phone), color = t.inkSoft, style = UiText(13f, FontWeight.W600))
                                Spacer(Modifier.weight(1f))
                                // Change clears the password and errors but keeps knownName, which
                                // the next phone check overwrites.
                                Text("تغییر", color = t.accent, style = UiText(12f, FontWeight.W600),
                                    modifier = Modifier.clickable {
                                        step = AuthStep.PHONE_INPUT; pass = ""; phoneErr = null; passErr = null; formErr = null
                                    }.padding(horizontal = 6.dp, vertical = 4.dp))
                            }
                            Spacer(Modifier.height(18.dp))
                            Field("رمز عبور", ZentefenIcons.Lock) {
                                AuthField(
                                    value = pass, onValueChange = { pass = it; passErr = null },
                                    placeholder = "••••••", keyboardType = KeyboardType.Password,
                                    isPassword = !showPass, isError = passErr != null, imeAction = ImeAction.Done,
                                    onDone = { focus.clearFocus(); submitLogin() },
                                    trailing = {
                                        Icon(
                                            if (showPass) ZentefenIcons.EyeOff else ZentefenIcons.Eye, null,
                                            Modifier.clip(CircleShape).clickable { showPass = !showPass }.padding(10.dp).size(18.dp),
                                            tint = t.muted,
                                        )
                                    },
                                )
                            }
                            AuthError(passErr)
                            Spacer(Modifier.height(18.dp))
                            // The arrow icon is removed while busy, a visual cue that the login
                            // request is running.
                            PrimaryButton("ورود", if (busy) null else ZentefenIcons.Arrow, disabled = busy) { focus.clearFocus(); submitLogin() }
                            Spacer(Modifier.height(8.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                                Text(
                                    text = "فراموشی رمز عبور",
                                    color = t.accent,
                                    style = UiText(12.5f, FontWeight.W600),
                                    modifier = Modifier.clickable {
                                        // Moves to FORGOT_OTP and increments timerKey. That step
                                        // does not count down, so the effect restart only ends any
                                        // old countdown.
                                        step = AuthStep.FORGOT_OTP; otp = ""; pass = ""
                                        phoneErr = null; otpErr = null; passErr = null; formErr = null
                                        timerKey++
                                    }.padding(horizontal = 6.dp, vertical = 4.dp),
                                )
                            }
                            Spacer(Modifier.height(14.dp))
                            Text(
                                "ورود شما بر اساس شناسه (شماره موبایل) می‌باشد.",
                                color = t.muted, style = UiText(11.5f), textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }

                    // Reset form, matching registration but without the name field. Its resend
                    // link is shown whatever the countdown's value.
                    AuthStep.RESET_PASSWORD -> {
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            Text(
                                text = readable(phone) + " ·",
                                color = t.ink, style = TextStyle(fontFamily = Num, fontWeight = FontWeight.W700, fontSize = 12.sp, letterSpacing = 0.4.sp),
                                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(t.chipBg).padding(horizontal = 10.dp, vertical = 4.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(text = "تغییر", color = t.accent, style = UiText(12f, FontWeight.W600),
                                modifier = Modifier.clickable {
                                    // Change here returns to FORGOT_OTP rather than PHONE_INPUT,
                                    // so the user can correct the number and request a new code.
                                    step = AuthStep.FORGOT_OTP; otp = ""; pass = ""
                                    phoneErr = null; otpErr = null; passErr = null; formErr = null
                                }.padding(horizontal = 6.dp, vertical = 4.dp))
                        }
                        Field("کد ۵ رقمی پیامک شده", ZentefenIcons.Shield) {
                            AuthField(
                                value = otp, onValueChange = { otp = latinDigits(it).filter { c -> c.isDigit() }.take(5); otpErr = null },
                                placeholder = "۰ ۰ ۰ ۰ ۰", keyboardType = KeyboardType.Number,
                                isError = otpErr != null, imeAction = ImeAction.Next,
                                onDone = { focus.clearFocus(); submitResetPassword() },
                            )
                        }
                        // The hint uses the same 120-second window as registration.
                        if (secs > 0) {
                            OtpHintBox(otpHint?.let { "${it.hint} ${it.note}" } ?: defaultOtpHint)
                        }
                        AuthError(otpErr)
                        Spacer(Modifier.height(16.dp))
                        Field("رمز عبور جدید (حداقل ۶ کاراکتر)", ZentefenIcons.Lock) {
                            AuthField(
                                value = pass, onValueChange = { pass = it; passErr = null },
                                placeholder = "••••••", keyboardType = KeyboardType.Password,
                                isPassword = !showPass, isError = passErr != null, imeAction = ImeAction.Done,
                                onDone = { focus.clearFocus(); submitResetPassword() },
                                trailing = {
                                    Icon(
                                        if (showPass) ZentefenIcons.EyeOff else ZentefenIcons.Eye, null,
                                        Modifier.clip(CircleShape).clickable { showPass = !showPass }.padding(10.dp).size(18.dp),
                                        tint = t.muted,
                                    )
                                },
                            )
                        }
                        AuthError(passErr)
                        Spacer(Modifier.height(18.dp))
                        PrimaryButton("بازیابی رمز عبور و ورود", ZentefenIcons.Arrow, disabled = busy) { focus.clearFocus(); submitResetPassword() }
                        Spacer(Modifier.height(16.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            Text(
                                "ارسال مجدد کد ۵ رقمی", color = t.accent, style = UiText(12.5f, FontWeight.W600),
                                modifier = Modifier.clickable { resendOtp() }.padding(6.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Labelled wrapper: an icon and label row with 16dp top padding, then the caller's input; it holds
 * no state of its own.
 */
@Composable
internal fun Field(label: String, icon: ImageVector, content: @Composable () -> Unit) {
    val t = LocalZentefenColors.current
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(14.dp), tint = t.muted)
            Spacer(Modifier.width(6.dp))
            Text(label, color = t.ink, style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W500, fontSize = 12.5.sp))
        }
        Spacer(Modifier.height(6.dp))
        content()
    }
}

/**
 * اینپوت متنی: ارتفاع 52، شعاع 16، خط 0.75dp (یا 1.5dp در حالت خطا)،
 * placeholder با رنگ muted.
 */
@Composable
internal fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    isError: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    onDone: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The background tint depends on the theme: white at 7% alpha on dark, 60% on light.
    val t = LocalZentefenColors.current
    val fill = if (t.isDark) Color.White.copy(0.07f) else Color.White.copy(0.6f)
    Box(
        Modifier
            .fillMaxWidth().height(52.dp).clip(RoundedCornerShape(16.dp)).background(fill)
            .drawBehind {
                // The border is drawn behind the content from isError, so switching an error on or
                // off changes only the stroke width and colour, not the layout.
                val w = if (isError) 1.5.dp.toPx() else 0.75.dp.toPx()
                drawRoundRect(
                    color = if (isError) ErrRed else t.lineStrong.copy(alpha = 0.45f),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(width = w),
                )
            }
            .padding(start = 16.dp, end = if (trailing != null) 6.dp else 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The placeholder and the text field share this box. The placeholder is drawn only
            // while the value is empty, and the field's text sits over it.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                if (value.isEmpty()) {
                    Text(
                        placeholder, color = t.muted,
                        style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 14.sp, textAlign = TextAlign.Start, textDirection = TextDirection.Rtl),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Phone and number input runs left to right so digits keep their order inside the
                // right-to-left layout; other text runs right to left.
                val ltrInput = keyboardType == KeyboardType.Phone || keyboardType == KeyboardType.Number
                // Single-line field. The text is masked when isPassword is true, which the screens
                // derive from showPass.
                BasicTextField(
                    value = value, onValueChange = onValueChange, singleLine = true,
                    textStyle = TextStyle(
                        color = t.ink, fontFamily = vazir, fontWeight = FontWeight.W500,
                        fontSize = 14.5.sp, textAlign = TextAlign.Start, textDirection = if (ltrInput) TextDirection.Ltr else TextDirection.Rtl,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                    keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
                    visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                    cursorBrush = SolidColor(t.accent),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Trailing slot, used for the show-password toggle. The box's end padding shrinks to
            // 6dp when this slot is present.
            trailing?.invoke()
        }
    }
}

/** کادر اکسنت برای راهنمای کد OTP. */
@Composable
internal fun OtpHintBox(hint: String) {
    // Accent fill and border are stronger on dark themes (14% and 28% alpha) than on light ones
    // (8% and 18%).
    val t = LocalZentefenColors.current
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 8.dp, end = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(t.accent.copy(alpha = if (t.isDark) 0.14f else 0.08f))
            .border(1.dp, t.accent.copy(alpha = if (t.isDark) 0.28f else 0.18f), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            hint, color = t.accent,
            style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 10.5.sp, lineHeight = 16.sp, textAlign = TextAlign.Center, textDirection = TextDirection.Rtl),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
internal fun AuthError(msg: String?) {
    // Null means no error, and nothing is emitted, so an absent message takes no space in the
    // layout.
    if (msg == null) return
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 4.dp), verticalAlignment = Alignment.Top) {
        Icon(ZentefenIcons.Alert, null, Modifier.size(13.dp).padding(top = 1.dp), tint = ErrRed)
        Spacer(Modifier.width(5.dp))
        Text(
            msg, color = ErrRed,
            style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 11.sp, lineHeight = 16.sp, textDirection = TextDirection.Rtl),
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
internal fun AuthErrorBanner(msg: String?) {
    // Same early return as AuthError; the spacer above the banner appears only together with it.
    if (msg == null) return
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(ErrRed.copy(alpha = 0.08f))
            .border(1.dp, ErrRed.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tinted 24dp circle behind the alert icon sets the banner apart from the smaller inline
        // field errors.
        Box(Modifier.size(24.dp).clip(CircleShape).background(ErrRed.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
            Icon(ZentefenIcons.Alert, null, Modifier.size(13.dp), tint = ErrRed)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            msg, color = ErrRed,
            style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W600, fontSize = 12.sp, lineHeight = 18.sp, textAlign = TextAlign.Start, textDirection = TextDirection.Rtl),
            modifier = Modifier.weight(1f),
        )
    }
}

/** قاب مراحل ورود: لوگو، عنوان و توضیح مرحله، سپس فرم. */
@Composable
internal fun AuthShell(title: String, description: String, content: @Composable () -> Unit) {
    // Centres a 56dp logo, the step title and the description above the caller's form, with 20dp
    // side padding.
    val t = LocalZentefenColors.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(18.dp))
        Image(
            painterResource(R.drawable.zentefen_logo), "زنتفن", Modifier.size(56.dp),
        )
        Spacer(Modifier.height(10.dp))
        Text(title, color = t.ink, style = UiText(19f, FontWeight.W800))
        Spacer(Modifier.height(6.dp))
        Text(description, color = t.inkSoft, textAlign = TextAlign.Center, style = UiText(12.5f))
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/** راهنمای کوچک زیر دکمهٔ ارسال. */
@Composable
internal fun SubmitHint(text: String) {
    // Muted, centred small text that fills the width, shown under a submit button.
    val t = LocalZentefenColors.current
    Text(text, color = t.muted, textAlign = TextAlign.Center, style = UiText(11f), modifier = Modifier.fillMaxWidth())
}

/** کارت فرم با سربرگ [title]. */
@Composable
internal fun FormCard(title: String, content: @Composable () -> Unit) {
    // Title, a 12dp gap, then the caller's content, all inside CardSurface called with 16.
    val t = LocalZentefenColors.current
    CardSurface(16) {
        Text(title, color = t.ink, style = UiText(15f, FontWeight.W700))
        Spacer(Modifier.height(12.dp))
        content()
    }
}

// گام‌های فرم ورود روی نگه‌دارنده‌های مشترک وضعیت (برای AuthScreenContent).

private fun saveSession(prefs: SharedPreferences, phone: String, name: String) =
    prefs.edit().putString(K_PHONE, phone).putString(K_NAME, name).remove(K_PWD_RAW).apply()

/**
 * Same validation and routing as the phone check inside AuthScreen, but over caller-owned holders.
 * Here the password and its error are cleared on both outcomes, and the countdown counter is
 * timerTrigger.
 */
internal fun submitPhone(
    scope: CoroutineScope, phoneErr: MutableState<String?>, formErr: MutableState<String?>, phone: MutableState<String>,
    busy: MutableState<Boolean>, registeredName: MutableState<String>, pass: MutableState<String>, passErr: MutableState<String?>,
    step: MutableState<AuthStep>, otpCode: MutableState<String>, otpErr: MutableState<String?>, timerTrigger: MutableIntState,
) {
    phoneErr.value = null; formErr.value = null
    // The run block sets the error and then returns from submitPhone itself, so no request is
    // launched for an invalid number.
    val p = canonicalPhone(phone.value.trim())
        ?: run { phoneErr.value = "شماره موبایل وارد شده معتبر نیست (نمونه: ۰۹۱۲۳۴۵۶۷۸۹)"; return }
    busy.value = true
    scope.launch {
        val r = ApiClient.checkPhone(p)
        busy.value = false
        val obj = r.json
        if (r.ok && obj != null) {
            registeredName.value = obj.optString("fullname") ?: ""
            pass.value = ""; passErr.value = null
            // A missing exists field counts as false, which leads to the registration branch with
            // a cleared code and a new countdown trigger.
            if (obj.optBoolean("exists", false)) step.value = AuthStep.PASSWORD_INPUT
            else { otpCode.value = ""; otpErr.value = null; timerTrigger.intValue++; step.value = AuthStep.REGISTER_OTP }
        } else formErr.value = r.message ?: "خطا در بررسی شماره موبایل. لطفاً اینترنت خود را بررسی کنید."
    }
}

/**
 * registeredName accepts a holder of nullable strings, so a caller may pass one that holds null.
 */
internal fun submitLogin(
    scope: CoroutineScope, passErr: MutableState<String?>, formErr: MutableState<String?>, phone: MutableState<String>,
    pass: MutableState<String>, busy: MutableState<Boolean>, prefs: SharedPreferences,
    onAuthenticated: (String) -> Unit, registeredName: MutableState<out String?>,
) {
    passErr.value = null; formErr.value = null
    val p = canonicalPhone(phone.value.trim()) ?: return
    if (pass.value.length < PWD_MIN) { passErr.value = "رمز عبور باید حداقل 6 کاراکتر باشد."; return }
    busy.value = true
    scope.launch {
        val r = ApiClient.login(p, pass.value)
        busy.value = false
        if (r.ok) {
            val n = r.json?.optJSONObject("user")?.optString("fullname") ?: ""
            // orEmpty turns a null name into an empty string, so the same chain still applies:
            // stored name, then response name, then the default title.
            val name = registeredName.value.orEmpty().ifBlank { n.ifBlank { "مهندس" } }
            saveSession(prefs, p, name)
            onAuthenticated(name)
        } else formErr.value = r.message ?: "رمز عبور وارد شده اشتباه است."
    }
}

/**
 * Registration entry. The trimmed name is never null, even when blank, and that is what makes
 * submitOtpForm call registerOtp.
 */
internal fun submitRegisterOtp(
    scope: CoroutineScope, otpErr: MutableState<String?>, passErr: MutableState<String?>, formErr: MutableState<String?>,
    phone: MutableState<String>, otpCode: MutableState<String>, pass: MutableState<String>, busy: MutableState<Boolean>,
    prefs: SharedPreferences, onAuthenticated: (String) -> Unit, fullname: MutableState<String>,
) = submitOtpForm(scope, otpErr, passErr, formErr, phone, otpCode, pass, busy, prefs, onAuthenticated, fullname.value.trim())

/**
 * Reset entry: passing null as the name makes submitOtpForm call resetPassword.
 */
internal fun submitResetPassword(
    scope: CoroutineScope, otpErr: MutableState<String?>, passErr: MutableState<String?>, formErr: MutableState<String?>,
    phone: MutableState<String>, otpCode: MutableState<String>, pass: MutableState<String>, busy: MutableState<Boolean>,
    prefs: SharedPreferences, onAuthenticated: (String) -> Unit,
) = submitOtpForm(scope, otpErr, passErr, formErr, phone, otpCode, pass, busy, prefs, onAuthenticated, null)

/** ثبت‌نام ([fullname] غیر null) یا بازیابی رمز با کد پیامکی و ورود خودکار. */
private fun submitOtpForm(
    scope: CoroutineScope, otpErr: MutableState<String?>, passErr: MutableState<String?>, formErr: MutableState<String?>,
    phone: MutableState<String>, otpCode: MutableState<String>, pass: MutableState<String>, busy: MutableState<Boolean>,
    prefs: SharedPreferences, onAuthenticated: (String) -> Unit, fullname: String?,
) {
    // Shared body for registration and reset, in which the name argument also selects the mode.
    // All three error holders are cleared before the local checks run.
    otpErr.value = null; passErr.value = null; formErr.value = null
    val p = canonicalPhone(phone.value.trim()) ?: return
    val code = latinDigits(otpCode.value).trim()
    // The code is converted to Latin digits and trimmed before this check; fewer than five
    // characters stops the submit with a field error.
    if (code.length < 5) { otpErr.value = "کد تأیید ۵ رقمی پیامک‌شده را وارد کنید."; return }
    if (pass.value.length < PWD_MIN) { passErr.value = "رمز عبور باید حداقل 6 کاراکتر باشد."; return }
    busy.value = true
    scope.launch {
        // A non-null name chooses registration, and null chooses reset, with the same phone, code
        // and password.
        val r = if (fullname != null) ApiClient.registerOtp(p, code, pass.value, fullname) else ApiClient.resetPassword(p, code, pass.value)
        busy.value = false
        if (r.ok) {
            val n = r.json?.optJSONObject("user")?.optString("fullname") ?: ""
            // For registration a non-blank typed name wins. For reset orEmpty gives an empty
            // string, so the server name or the default title is used.
            val name = fullname.orEmpty().ifBlank { n.ifBlank { "مهندس" } }
            saveSession(prefs, p, name)
            onAuthenticated(name)
        } else formErr.value = r.message ?: "کد تأیید وارد شده اشتباه است یا منقضی شده."
    }
}

/**
 * Sends the reset SMS. Only after a successful send are the code, password and their errors
 * cleared, the countdown restarted and the step moved to RESET_PASSWORD.
 */
internal fun requestForgotPassword(
    scope: CoroutineScope, formErr: MutableState<String?>, phone: MutableState<String>, busy: MutableState<Boolean>,
    otpCode: MutableState<String>, pass: MutableState<String>, otpErr: MutableState<String?>, passErr: MutableState<String?>,
    timerTrigger: MutableIntState, step: MutableState<AuthStep>,
) {
    formErr.value = null
    val p = canonicalPhone(phone.value.trim()) ?: return
    busy.value = true
    scope.launch {
        val r = ApiClient.sendOtp(p)
        busy.value = false
        if (r.ok) {
            otpCode.value = ""; pass.value = ""; otpErr.value = null; passErr.value = null
            timerTrigger.intValue++
            step.value = AuthStep.RESET_PASSWORD
        } else formErr.value = r.message ?: "خطا در ارسال کد پیامکی."
    }
}

/**
 * Does not touch busy. A successful send only increments timerTrigger, and a failure puts the
 * message in formErr.
 */
internal fun resendOtp(scope: CoroutineScope, phone: MutableState<String>, timerTrigger: MutableIntState, formErr: MutableState<String?>) {
    val p = canonicalPhone(phone.value.trim()) ?: return
    scope.launch {
        val r = ApiClient.sendOtp(p)
        if (r.ok) timerTrigger.intValue++ else formErr.value = r.message ?: "خطا در ارسال مجدد کد پیامکی."
    }
}

/**
 * Phone field wired to the shared submitPhone. Its keyboard action is Done, and pressing it does
 * nothing while a request is running.
 */
@Composable
internal fun PhoneFieldBody(
    focus: FocusManager, scope: CoroutineScope, phone: MutableState<String>, phoneErr: MutableState<String?>,
    formErr: MutableState<String?>, busy: MutableState<Boolean>, registeredName: MutableState<String>, pass: MutableState<String>,
    passErr: MutableState<String?>, step: MutableState<AuthStep>, otpCode: MutableState<String>, otpErr: MutableState<String?>,
    timerTrigger: MutableIntState,
) = AuthField(
    value = phone.value, onValueChange = { phone.value = it; phoneErr.value = null },
    placeholder = "۰۹۱۲۳۴۵۶۷۸۹", keyboardType = KeyboardType.Phone, isError = phoneErr.value != null, imeAction = ImeAction.Done,
    onDone = {
        focus.clearFocus()
        if (!busy.value) submitPhone(scope, phoneErr, formErr, phone, busy, registeredName, pass, passErr, step, otpCode, otpErr, timerTrigger)
    },
)

/**
 * Passes every holder to PasswordFieldContent and invokes its result in place.
 */
@Composable
internal fun PasswordFieldBody(
    focus: FocusManager, scope: CoroutineScope, prefs: SharedPreferences,
    onAuthenticated: (String) -> Unit, pass: MutableState<String>, passErr: MutableState<String?>, formErr: MutableState<String?>,
    showPass: MutableState<Boolean>, phone: MutableState<String>, busy: MutableState<Boolean>,
    registeredName: MutableState<String>, colors: ZentefenColors,
) = PasswordFieldContent(focus, scope, prefs, onAuthenticated, pass, passErr, formErr, showPass, phone, busy, registeredName, colors)()

/**
 * Invokes the result of ProfileScreenPassToggleContent for the showPass holder.
 */
@Composable
internal fun PasswordFieldIcon(showPass: MutableState<Boolean>, colors: ZentefenColors) = ProfileScreenPassToggleContent(showPass)()

/**
 * Returns a lambda instead of composing now, so the toggle is built only when the caller invokes
 * it inside a composition.
 */
internal fun passwordToggleContent(showPass: MutableState<Boolean>): @Composable () -> Unit =
    { ProfileScreenPassToggleContent(showPass)() }
