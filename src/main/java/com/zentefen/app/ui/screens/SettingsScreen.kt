package com.zentefen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.R
import com.zentefen.app.ZentefenStore
import com.zentefen.app.ZentefenPrefs
import com.zentefen.app.ui.components.ChevronLeft
import com.zentefen.app.ui.components.FloatingBottomNav
import com.zentefen.app.ui.components.NavDest
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.ScreenTop
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.JBM
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.Vazir

@Composable
fun SettingsScreen(
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    onNav: (NavDest) -> Unit = {},
    onCredits: () -> Unit = {},
    onContact: () -> Unit = {},
    onSignOut: () -> Unit = {},
    onBack: () -> Unit,
) {
    val c = LocalZentefenColors.current
    val numeralsOn = ZentefenPrefs.numeralsOn

    PhoneScreen(
        content = {
            ScreenTop(
                title = "تنظیمات",
                trailing = {},
            )
            Spacer(Modifier.height(18.dp))

            // Scrollable body: the account, display and support sections first; the rows below add
            // the numerals switch and the app's details.
            SettingsScroll {
                settingsScrollContent(onCredits, onSignOut, c, numeralsOn, dark, onDarkChange, onContact)()

                SectionLabel("یادآور")
                SettingsCard {
                    SettingRow(
                        iconSlot = { Icon(ZentefenIcons.bell, null, Modifier.size(16.dp), c.accentDeep) },
                        title = "یادآور روزانه",
                        subtitle = "۲۰:۴۵",
                        mono = true,
                        endSlot = { CheckChip() },
                    )
                    HairLine()
                    SettingRow(
                        iconSlot = { Icon(ZentefenIcons.cloud, null, Modifier.size(16.dp), c.accentDeep) },
                        title = "همگام‌سازی خودکار",
                        subtitle = "هر شب",
                        endSlot = { CheckChip() },
                    )
                    HairLine()
                    SettingRow(
                        iconSlot = { Icon(ZentefenIcons.user, null, Modifier.size(16.dp), c.accentDeep) },
                        title = "مخاطب انتخاب‌شده",
                        subtitle = "رها",
                        onClick = { },
                        endSlot = { ChevronChip() },
                    )
                }

                SectionLabel("نمایش اعداد")
                SettingsCard {
                    SettingRow(
                        iconSlot = {
                            Text("۱۲", fontFamily = Vazir, fontWeight = FontWeight.W700, fontSize = 11.sp, color = c.accentDeep)
                        },
                        title = "ارقام فارسی",
                        subtitle = if (numeralsOn) "۱۲۳۴۵۶۷۸۹۰" else "1234567890",
                        endSlot = {
                            Toggle(numeralsOn) {
                                ZentefenPrefs.numeralsOn = !numeralsOn; ZentefenStore.savePrefs()
                            }
                        },
                    )
                }

                SectionLabel("اعتبارسنجی رویداد")
                SettingsCard {
                    SettingRow(
                        iconSlot = { Icon(ZentefenIcons.layers, null, Modifier.size(16.dp), c.accentDeep) },
                        title = "ظرفیت ثبت",
                        subtitle = "محدودیت بر اساس دریافت",
                        endSlot = { CheckChip() },
                    )
                }

                SectionLabel("حسابدار")
                SettingsCard {
                    SettingRow(
                        iconSlot = { Icon(ZentefenIcons.phone, null, Modifier.size(16.dp), c.accentDeep) },
                        title = "شماره تماس",
                        subtitle = "شامل ۰۹۱۲ / ۰۹۱۹",
                        endSlot = { CheckChip() },
                    )
                }

                SectionLabel("داده‌ها")
                SettingsCard {
                    SettingRow(
                        iconSlot = { Icon(ZentefenIcons.box, null, Modifier.size(16.dp), c.accentDeep) },
                        title = "دریافت فایل بکاپ",
                        subtitle = "JSON + Excel",
                        endSlot = {
                            Icon(ZentefenIcons.arrowDown, null, Modifier.size(15.dp), c.muted)
                        },
                    )
                }

                SectionLabel("درباره")
                SettingsCard {
                    SettingRow(
                        iconSlot = {
                            Text(stringResource(R.string.app_version), fontFamily = JBM, fontWeight = FontWeight.W700, fontSize = 9.sp, color = c.accentDeep)
                        },
                        title = "نسخه",
                        subtitle = "۰.۹.۲",
                        mono = true,
                        endSlot = { CheckChip() },
                    )
                }

                // Room for the floating bottom bar, which would otherwise cover the last card.
                Spacer(Modifier.height(96.dp))
            }
        },
        bottomBar = {
            FloatingBottomNav(
                active = NavDest.SETTINGS,
                onNav = onNav,
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            )
        }
    )
}

@Composable
private fun ColumnScope.SettingsScroll(content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) { content() }
}

@Composable
internal fun SectionLabel(text: String) {
    val c = LocalZentefenColors.current
    Text(
        text = text,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
        color = c.muted,
        style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W400, fontSize = 11.sp),
    )
}

@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    val c = LocalZentefenColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(20.dp), false, Color(0x14174076), Color(0x14174076))
            .clip(RoundedCornerShape(20.dp))
            .background(c.paper)
            .padding(vertical = 2.dp)
    ) { content() }
}

@Composable
fun SettingRow(
    iconSlot: @Composable () -> Unit,
    title: String,
    subtitle: String,
    mono: Boolean = false,
    onClick: (() -> Unit)? = null,
    endSlot: @Composable () -> Unit,
) {
    val c = LocalZentefenColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .then(if (onClick != null) Modifier.noRippleClick(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(38.dp).clip(CircleShape).background(c.accentSoft),
            contentAlignment = Alignment.Center
        ) { iconSlot() }
        Spacer(Modifier.width(11.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = c.ink, style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W700, fontSize = 13.sp))
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = c.muted,
                style = TextStyle(fontFamily = if (mono) JBM else Vazir, fontWeight = FontWeight.W400, fontSize = 10.sp,
                    textDirection = if (mono) TextDirection.Ltr else TextDirection.Rtl))
        }
        Spacer(Modifier.width(10.dp))
        endSlot()
    }
}

@Composable
private fun CheckChip() {
    val c = LocalZentefenColors.current
    Box(
        modifier = Modifier.size(26.dp).clip(CircleShape).background(c.accentSoft),
        contentAlignment = Alignment.Center
    ) { Icon(ZentefenIcons.check, null, Modifier.size(14.dp), c.accent) }
}

@Composable
fun ChevronChip() {
    val c = LocalZentefenColors.current
    Box(
        modifier = Modifier.size(26.dp).clip(CircleShape).background(c.paper2),
        contentAlignment = Alignment.Center
    ) { ChevronLeft(c.muted) }
}

@Composable
private fun ThemeBtn(icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    val c = LocalZentefenColors.current
    Box(
        modifier = Modifier
            .size(width = 36.dp, height = 30.dp)
            .clip(CircleShape)
            .background(if (active) c.accent else Color.Transparent)
            .drawBehind {
                if (active) {
                    drawLine(
                        color = Color.White.copy(alpha = 0.52f),
                        start = Offset(9.dp.toPx(), 1.5f),
                        end = Offset(size.width - 9.dp.toPx(), 1.5f),
                        strokeWidth = 1.5.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
            .noRippleClick(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, Modifier.size(15.dp), if (active) Color.White else c.ink)
    }
}

/** Thin divider between rows of one settings card. */
@Composable
fun HairLine() {
    val c = LocalZentefenColors.current
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(c.lineStrong.copy(alpha = 0.25f)))
}

/** On/off switch: an accent track with the knob at the end when [on]. */
@Composable
fun Toggle(on: Boolean, onToggle: () -> Unit) {
    val c = LocalZentefenColors.current
    Box(
        Modifier.size(width = 42.dp, height = 24.dp).clip(CircleShape).background(if (on) c.accent else c.paper2)
            .noRippleClick(onClick = onToggle).padding(3.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) { Box(Modifier.size(18.dp).clip(CircleShape).background(Color.White)) }
}

/** Theme row end: both theme buttons, the current one filled. */
@Composable
internal fun ThemeTrailing(dark: Boolean, onDarkChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ThemeBtn(ZentefenIcons.moon, dark) { if (!dark) onDarkChange(true) }
        ThemeBtn(ZentefenIcons.sun, !dark) { if (dark) onDarkChange(false) }
    }
}
