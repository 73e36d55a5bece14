/*
 * Shared controls the screens call: the glass and card surfaces, primary and soft buttons, the
 * floating bottom navigation, a scrolling body with room for that bar, small icon buttons and a
 * click modifier without ripple. All colours come from LocalZentefenColors.
 */
package com.zentefen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.Vazir
import dev.chrisbanes.haze.HazeState

/** The HazeState PhoneScreen provides to the glass surfaces below it. */
val LocalAppHaze = staticCompositionLocalOf { HazeState() }

/** Click without the ripple indication. */
fun Modifier.noRippleClick(onClick: () -> Unit): Modifier = composed {
    clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClick)
}

/** Frosted card: glass fill, edge line and rounded corners of [radius] dp. */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    radius: Float = 20f,
    elevate: Boolean = false,
    cornerRadius: Float = radius,
    content: @Composable BoxScope.() -> Unit,
) {
    val c = LocalZentefenColors.current
    val shape = RoundedCornerShape(cornerRadius.dp)
    Box(
        modifier.clip(shape).background(if (elevate) c.glassOpaque else c.glassThick).border(1.dp, c.glassEdge, shape),
        content = content,
    )
}

@Composable
fun GlassSurface(modifier: Modifier = Modifier, radius: Dp, content: @Composable BoxScope.() -> Unit) =
    GlassSurface(modifier, radius.value, content = content)

/** Plain card with inner [padding] dp, laid out as a column. */
@Composable
fun CardSurface(padding: Int = 12, content: @Composable ColumnScope.() -> Unit) =
    GlassSurface(Modifier.fillMaxWidth(), 20f) { Column(Modifier.padding(padding.dp), content = content) }

@Composable
private fun ButtonBody(
    text: String?, icon: ImageVector?, fill: Color, ink: Color, modifier: Modifier,
    enabled: Boolean, height: Int, circle: Boolean, onClick: () -> Unit,
) {
    val shape = if (circle) CircleShape else RoundedCornerShape(16.dp)
    Row(
        modifier.height(height.dp).clip(shape).background(if (enabled) fill else fill.copy(alpha = 0.45f))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = if (circle) 0.dp else 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = ink)
        if (icon != null && text != null) Spacer(Modifier.width(8.dp))
        if (text != null) Text(text, color = ink, style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W700, fontSize = 15.sp))
    }
}

/** Filled accent button. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, leadingIcon: ImageVector? = null) =
    ButtonBody(text, leadingIcon, LocalZentefenColors.current.accent, Color.White, modifier, true, 52, false, onClick)

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null, enabled: Boolean = true) =
    ButtonBody(text, icon, LocalZentefenColors.current.accent, Color.White, modifier, enabled, 52, false, onClick)

@Composable
fun PrimaryButton(text: String, icon: ImageVector?, disabled: Boolean = false, onClick: () -> Unit) =
    ButtonBody(text, icon, LocalZentefenColors.current.accent, Color.White, Modifier.fillMaxWidth(), !disabled, 52, false, onClick)

@Composable
fun PrimaryButton(label: String, modifier: Modifier = Modifier, icon: ImageVector? = null, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) =
    ButtonBody(if (loading) "…" else label, icon, LocalZentefenColors.current.accent, Color.White, modifier, enabled && !loading, 52, false, onClick)

/** Quiet button on the soft accent fill; [circle] makes an icon-only round button. */
@Composable
fun SoftButton(
    text: String?, onClick: () -> Unit, modifier: Modifier = Modifier, leadingIcon: ImageVector? = null,
    height: Int = 48, circle: Boolean = false, icon: ImageVector? = leadingIcon,
) {
    val c = LocalZentefenColors.current
    ButtonBody(text, icon, c.accentSoft, c.ink, modifier, true, height, circle, onClick)
}

/** Round icon button of the top bars. */
@Composable
fun IconCircleButton(icon: ImageVector, onClick: () -> Unit) =
    SoftButton(null, onClick, Modifier.size(42.dp), circle = true, icon = icon, height = 42)

@Composable
fun HeaderIcon(icon: ImageVector, onClick: () -> Unit) = IconCircleButton(icon, onClick)

/** Scrolling body that fills the rest of the column; [content] gets the room to leave for the bottom bar. */
@Composable
fun ColumnScope.FlexScroll(content: @Composable ColumnScope.(Dp) -> Unit) {
    Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) { content(96.dp) }
}

/** Floating tab bar for home, library and settings. */
@Composable
fun FloatingBottomNav(active: NavDest, onNav: (NavDest) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalZentefenColors.current
    GlassSurface(modifier.fillMaxWidth().height(64.dp), radius = 32f, elevate = true) {
        Row(Modifier.fillMaxWidth().align(Alignment.Center), horizontalArrangement = Arrangement.SpaceEvenly) {
            listOf(NavDest.HOME to "خانه", NavDest.LIBRARY to "کتابخانه", NavDest.SETTINGS to "تنظیمات").forEach { (d, label) ->
                Text(
                    label,
                    color = if (d == active) c.accent else c.muted,
                    style = TextStyle(fontFamily = Vazir, fontWeight = FontWeight(if (d == active) 700 else 400), fontSize = 14.sp),
                    modifier = Modifier.noRippleClick { onNav(d) }.padding(12.dp),
                )
            }
        }
    }
}
