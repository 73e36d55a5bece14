/*
 * Renders the sign-in card of the auth screen as one of four step layouts, picked from the shared
 * step holder: phone entry, password login, registration by SMS code, and password reset. Every
 * form value, error message, the busy flag, the OTP hint and the countdown live in MutableState
 * holders passed into AuthScreenContent. This code reads them for display and hands them on to the
 * field bodies and to submitPhone, submitLogin, submitRegisterOtp, submitResetPassword,
 * requestForgotPassword and resendOtp. Itself, it only writes step and the error holders, from the
 * back links. Each action button is blocked while busy is true.
 */
package com.zentefen.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.R
import com.zentefen.app.digits
import com.zentefen.app.api.ApiClient
import com.zentefen.app.ui.components.GlassSurface
import com.zentefen.app.ui.components.PrimaryButton
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir
import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no state of its own; every mutable value is a holder owned by the caller. Two
 * instances built over the same holders therefore show and edit the same form. defaultOtpHint is
 * the fallback text for the hint box when otpHint is null or its text is blank.
 */
internal class AuthScreenContent(
    private val colors: ZentefenColors,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val onAuthenticated: (String) -> Unit,
    private val defaultOtpHint: String,
    private val step: MutableState<AuthStep>,
    private val phone: MutableState<String>,
    private val phoneErr: MutableState<String?>,
    private val formErr: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val registeredName: MutableState<String>,
    private val pass: MutableState<String>,
    private val passErr: MutableState<String?>,
    private val otpCode: MutableState<String>,
    private val otpErr: MutableState<String?>,
    private val timerTrigger: MutableIntState,
    private val showPass: MutableState<Boolean>,
    private val otpHint: MutableState<ApiClient.OtpHint?>,
    private val timerSeconds: MutableIntState,
    private val fullname: MutableState<String>
) {
    /**
     * This is an operator extension on ColumnScope declared inside the class, so it can be called
     * only where an AuthScreenContent instance and a ColumnScope are both receivers. Reading
     * step.value and the other .value properties here subscribes this composable to them. Any
     * write to those holders, from field bodies, submit helpers or the links below, recomposes it
     * and can swap the whole step layout.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Logo tile and titles
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(18.dp))

            // The tile clips to a 20dp rounded shape before painting paper2. drawBehind then
            // strokes a 1dp lineStrong outline with the same 20dp radius, so the outline follows
            // the clipped corners. Because drawBehind paints under the content, the 48dp logo is
            // drawn on top of it.
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(colors.paper2)
                    .drawBehind {
                        drawRoundRect(
                            color = colors.lineStrong,
                            cornerRadius = CornerRadius(20.dp.toPx(), 20.dp.toPx()),
                            style = Stroke(width = 1.dp.toPx())
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // The fixed contentDescription gives screen readers the app name, since the image
                // carries no other text.
                Image(
                    painter = painterResource(R.drawable.zentefen_logo),
                    contentDescription = "تارسیمو",
                    modifier = Modifier.size(48.dp)
                )
            }
            Spacer(Modifier.height(10.dp))
            // The when has no else branch but is used as a value, so it must cover every AuthStep
            // value. A new step added to AuthStep stops this compiling until it gets a title here.
            // Even then, it would show only this header unless a block below tests for it.
            Text(
                when (step.value) {
                    AuthStep.PHONE_INPUT -> "ورود و عضویت مهندسی"
                    AuthStep.PASSWORD_INPUT -> "ورود به حساب کاربری"
                    AuthStep.REGISTER_OTP -> "تأیید شماره و ثبت‌نام"
                    AuthStep.FORGOT_OTP, AuthStep.RESET_PASSWORD -> "بازیابی رمز عبور"
                },
                color = colors.ink,
                style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 20.sp)
            )
            Spacer(Modifier.height(4.dp))
            // This subtitle is the same for every step; only the title above changes.
            Text(
                "سامانه تبدیل هوشمند کروکی به نقشه گاز مبحث ۱۷",
                color = colors.muted,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontFamily = vazir,
                    fontWeight = FontWeight.W400,
                    fontSize = 11.5.sp,
                    lineHeight = 18.sp
                )
            )

            // The four blocks below each test step.value against a different value. Given the when
            // above, exactly one of them renders per composition.
            Spacer(Modifier.height(16.dp))

            // PHONE Step content
            if (step.value == AuthStep.PHONE_INPUT) {
                // Membership gift banner
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.accent.copy(alpha = 0.08f))
                        .border(1.dp, colors.accent.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                        .padding(12.dp)
                ) {
                    // The banner row puts a 34dp circular badge with a check icon before a
                    // two-line text column.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(colors.accent.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center
                        ) {
                            // A null contentDescription marks the icon as decorative; the text
                            // beside it carries the meaning.
                            Icon(ZentefenIcons.check, null, modifier = Modifier.size(16.dp), tint = colors.accent)
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                "هدیه عضویت مهندسی تارسیمو",
                                color = colors.accent,
                                style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 12.sp)
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "با ثبت‌نام در سامانه، ۱ نقشه هدیه رایگان دریافت می‌کنید.",
                                color = colors.ink,
                                style = TextStyle(
                                    fontFamily = vazir,
                                    fontWeight = FontWeight.W400,
                                    fontSize = 11.sp,
                                    lineHeight = 16.sp
                                )
                            )
                        }
                    }
                }

                // PhoneFieldBody gets focus, scope and the same holders that submitPhone receives
                // below. The field and the continue button therefore act on one shared set of
                // values.
                Field("شماره موبایل:", icon = ZentefenIcons.phone) {
                    PhoneFieldBody(
                        focus,
                        scope,
                        phone,
                        phoneErr,
                        formErr,
                        busy,
                        registeredName,
                        pass,
                        passErr,
                        step,
                        otpCode,
                        otpErr,
                        timerTrigger
                    )
                }
                // AuthError receives the field-level phoneErr and AuthErrorBanner the form-wide
                // formErr. Both receive the current nullable value unchanged.
                AuthError(phoneErr.value)
                AuthErrorBanner(formErr.value)

                Spacer(Modifier.height(22.dp))

                // The click is guarded by busy twice: enabled = !busy.value disables the button,
                // and onClick rechecks busy.value before doing anything. loading mirrors the same
                // flag.
                PrimaryButton(
                    label = "ادامه",
                    modifier = Modifier.fillMaxWidth(),
                    icon = ZentefenIcons.arrow,
                    onClick = {
                        if (!busy.value) {
                            // Focus is dropped from the text field before submitting, so no field
                            // stays focused while the request runs.
                            focus.clearFocus()
                            submitPhone(
                                scope,
                                phoneErr,
                                formErr,
                                phone,
                                busy,
                                registeredName,
                                pass,
                                passErr,
                                step,
                                otpCode,
                                otpErr,
                                timerTrigger
                            )
                        }
                    },
                    enabled = !busy.value,
                    loading = busy.value
                )
            }

            // PASSWORD Step content
            if (step.value == AuthStep.PASSWORD_INPUT) {
                // User welcome subtitle box
                GlassSurface(modifier = Modifier.fillMaxWidth(), radius = 16.dp) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // registeredName is interpolated as is. When it is empty, the title is the
                        // fixed prefix followed by a trailing space.
                        Text(
                            "ورود به حساب کاربری ${registeredName.value}",
                            color = colors.ink,
                            fontFamily = vazir,
                            fontWeight = FontWeight.W700,
                            fontSize = 16.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        // The phone number doubles as a back link.
                        Text(
                            phone.value,
                            modifier = Modifier.noRippleClick {
                                // Going back clears formErr and passErr but keeps phone and pass.
                                // The number is still filled in on the phone step, and the typed
                                // password remains if the user returns here.
                                step.value = AuthStep.PHONE_INPUT
                                formErr.value = null
                                passErr.value = null
                            },
                            color = colors.accent,
                            fontFamily = vazir,
                            fontWeight = FontWeight.W600,
                            fontSize = 12.sp
                        )
                    }
                }

                // PasswordFieldBody gets prefs and onAuthenticated, the same holders as
                // submitLogin, plus showPass for toggling visibility and colors.
                Field("رمز عبور حساب:", icon = ZentefenIcons.lock) {
                    PasswordFieldBody(
                        focus,
                        scope,
                        prefs,
                        onAuthenticated,
                        pass,
                        passErr,
                        formErr,
                        showPass,
                        phone,
                        busy,
                        registeredName,
                        colors
                    )
                }
                AuthError(passErr.value)
                AuthErrorBanner(formErr.value)

                Spacer(Modifier.height(20.dp))

                PrimaryButton(
                    label = "ورود به حساب",
                    modifier = Modifier.fillMaxWidth(),
                    icon = ZentefenIcons.arrow,
                    onClick = {
                        if (!busy.value) {
                            focus.clearFocus()
                            // submitLogin receives prefs, onAuthenticated and registeredName. This
                            // class never calls onAuthenticated itself; finishing sign-in is left
                            // to the helpers it passes it to.
                            submitLogin(
                                scope,
                                passErr,
                                formErr,
                                phone,
                                pass,
                                busy,
                                prefs,
                                onAuthenticated,
                                registeredName
                            )
                        }
                    },
                    enabled = !busy.value,
                    loading = busy.value
                )

                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Unlike the buttons, this link checks busy but does not clear focus first.
                    Text(
                        "فراموشی رمز عبور؟",
                        modifier = Modifier.noRippleClick {
                            if (!busy.value) {
                                // requestForgotPassword receives step, otpCode, pass, otpErr,
                                // passErr and timerTrigger. These are the holders the
                                // RESET_PASSWORD block reads.
                                requestForgotPassword(
                                    scope,
                                    formErr,
                                    phone,
                                    busy,
                                    otpCode,
                                    pass,
                                    otpErr,
                                    passErr,
                                    timerTrigger,
                                    step
                                )
                            }
                        },
                        color = colors.accent,
                        style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W600, fontSize = 12.sp)
                    )
                    // This link does the same reset as tapping the phone number above: back to
                    // PHONE_INPUT with formErr and passErr cleared.
                    Text(
                        "ورود با شماره دیگر",
                        modifier = Modifier.noRippleClick {
                            step.value = AuthStep.PHONE_INPUT
                            formErr.value = null
                            passErr.value = null
                        },
                        color = colors.muted,
                        style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 12.sp)
                    )
                }
            }

            // REGISTER OTP Step content
            if (step.value == AuthStep.REGISTER_OTP) {
                // Sub header details
                GlassSurface(modifier = Modifier.fillMaxWidth(), radius = 16.dp) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "خوش آمدید!",
                            color = colors.ink,
                            fontFamily = vazir,
                            fontWeight = FontWeight.W700,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        // The phone is shown exactly as stored in the phone holder.
                        Text(
                            "کد تأیید ارسال شده به شماره ${phone.value} را وارد کرده و حساب خود را فعال کنید.",
                            color = colors.muted,
                            fontFamily = vazir,
                            fontWeight = FontWeight.W400,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp
                        )
                    }
                }

                // OtpFieldBody gets only otpCode, otpErr and formErr. It receives no scope or
                // focus, unlike the phone and password bodies.
                Field("کد تأیید پیامکی:", icon = ZentefenIcons.check) {
                    OtpFieldBody(otpCode, otpErr, formErr)
                }
                AuthError(otpErr.value)

                // The hint box is shown unless a hint exists with enabled false. With otpHint
                // null, enabled is true and the text is defaultOtpHint. With a hint whose text is
                // blank or whitespace, defaultOtpHint is used too. With a hint holding real text
                // and enabled true, that text is shown.
                val hint = otpHint.value
                val enabled = hint?.enabled ?: true
                val placeholder = hint?.text?.takeUnless { it.isBlank() } ?: defaultOtpHint
                if (enabled) {
                    OtpHintBox(placeholder)
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // While timerSeconds is above zero, a countdown replaces the resend link. At
                    // zero or below, the link appears.
                    if (timerSeconds.value > 0) {
                        // Minutes are seconds / 60 and seconds are seconds % 60, each padded to
                        // two digits. For example, 125 gives 2 and 5, so "02:05", and 600 gives
                        // "10:00". The padding is only a minimum, so 6000 gives "100:00". The
                        // result is passed through digits before display.
                        val ts = String.format("%02d:%02d", timerSeconds.value / 60, timerSeconds.value % 60)
                        Text(
                            "ارسال مجدد تا ${digits(ts)}",
                            color = colors.muted,
                            style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W400, fontSize = 11.sp)
                        )
                    } else {
                        Text(
                            "ارسال مجدد کد",
                            modifier = Modifier.noRippleClick {
                                // resendOtp receives phone, timerTrigger and formErr. There is no
                                // busy check here. This class only reads timerSeconds and never
                                // writes it, so the countdown is updated outside this class.
                                resendOtp(scope, phone, timerTrigger, formErr)
                            },
                            color = colors.accent,
                            style = TextStyle(fontFamily = vazir, fontWeight = FontWeight.W700, fontSize = 11.5.sp)
                        )
                    }
                }

                // Registration uses SetPasswordBody, while the reset step uses NewPasswordBody.
                // Both receive the same pass, passErr, formErr and showPass holders.
                Field("تعیین رمز عبور حساب:", icon = ZentefenIcons.lock) {
                    SetPasswordBody(pass, passErr, formErr, showPass, colors)
                }
                AuthError(passErr.value)

                // The optional name is held only in fullname. Of the submit calls made here, only
                // submitRegisterOtp receives it.
                Field("نام و نام خانوادگی (اختیاری):", icon = ZentefenIcons.user) {
                    NameFieldBody(fullname)
                }
                AuthErrorBanner(formErr.value)

                Spacer(Modifier.height(20.dp))

                PrimaryButton(
                    label = "تکمیل ثبت‌نام و دریافت هدیه",
                    modifier = Modifier.fillMaxWidth(),
                    icon = ZentefenIcons.check,
                    onClick = {
                        if (!busy.value) {
                            focus.clearFocus()
                            // submitRegisterOtp receives otpErr and passErr separately, so code
                            // and password problems can appear under their own fields. It also
                            // gets prefs and onAuthenticated, like the login path.
                            submitRegisterOtp(
                                scope,
                                otpErr,
                                passErr,
                                formErr,
                                phone,
                                otpCode,
                                pass,
                                busy,
                                prefs,
                                onAuthenticated,
                                fullname
                            )
                        }
                    },
                    enabled = !busy.value,
                    loading = busy.value
                )
            }

            // RESET PASSWORD Step content
            if (step.value == AuthStep.RESET_PASSWORD) {
                // The reset block repeats the register layout's header, OTP field and hint box but
                // has no resend row. The countdown and resend link appear only during
                // REGISTER_OTP.
                GlassSurface(modifier = Modifier.fillMaxWidth(), radius = 16.dp) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "تغییر رمز عبور",
                            color = colors.ink,
                            fontFamily = vazir,
                            fontWeight = FontWeight.W700,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "کد تأیید ارسال شده به شماره ${phone.value} را جهت تغییر رمز عبور وارد کنید.",
                            color = colors.muted,
                            fontFamily = vazir,
                            fontWeight = FontWeight.W400,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp
                        )
                    }
                }

                Field("کد تأیید پیامکی:", icon = ZentefenIcons.check) {
                    OtpFieldBody(otpCode, otpErr, formErr)
                }
                AuthError(otpErr.value)

                // The hint rules here are the same as in the register block: the box is hidden
                // only when a hint exists with enabled false, and blank text falls back to
                // defaultOtpHint.
                val hint = otpHint.value
                val enabled = hint?.enabled ?: true
                val placeholder = hint?.text?.takeUnless { it.isBlank() } ?: defaultOtpHint
                if (enabled) {
                    OtpHintBox(placeholder)
                }

                Field("رمز عبور جدید:", icon = ZentefenIcons.lock) {
                    NewPasswordBody(pass, passErr, formErr, showPass, colors)
                }
                AuthError(passErr.value)
                AuthErrorBanner(formErr.value)

                Spacer(Modifier.height(20.dp))

                PrimaryButton(
                    label = "تغییر رمز عبور و ورود",
                    modifier = Modifier.fillMaxWidth(),
                    icon = ZentefenIcons.arrow,
                    onClick = {
                        if (!busy.value) {
                            focus.clearFocus()
                            // submitResetPassword gets prefs and onAuthenticated but neither
                            // fullname nor registeredName, unlike the register and login calls.
                            submitResetPassword(
                                scope,
                                otpErr,
                                passErr,
                                formErr,
                                phone,
                                otpCode,
                                pass,
                                busy,
                                prefs,
                                onAuthenticated
                            )
                        }
                    },
                    enabled = !busy.value,
                    loading = busy.value
                )
            }

            // This bottom spacing follows whichever step block was rendered.
            Spacer(Modifier.height(32.dp))
        }
    }
}
