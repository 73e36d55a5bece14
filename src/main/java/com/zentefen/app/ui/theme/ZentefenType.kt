/*
 * Declares the app's bundled font families and the text styles built on them. Vazir carries the
 * title and body styles, and JBM backs both monospaced helpers. Callers pass a weight as a plain
 * integer, which is wrapped in FontWeight. A weight with no matching Font entry is left to
 * Compose's font matching.
 */
package com.zentefen.app.ui.theme

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp

import com.zentefen.app.R

/**
 * Weights 400 to 700 are given as numbers and the top two by name, ExtraBold (800) and Black
 * (900), so six distinct weights map to six files.
 */
val Vazir = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.W400),
    Font(R.font.vazirmatn_medium, FontWeight.W500),
    Font(R.font.vazirmatn_semibold, FontWeight.W600),
    Font(R.font.vazirmatn_bold, FontWeight.W700),
    Font(R.font.vazirmatn_extrabold, FontWeight.ExtraBold),
    Font(R.font.vazirmatn_black, FontWeight.Black),
)

/** Family for digits and codes in the sign-in forms. */
val Num get() = Vazir

/** Body text style at [size] sp in the Vazir family. */
fun UiText(size: Float, weight: FontWeight = FontWeight.W400) =
    TextStyle(fontFamily = Vazir, fontWeight = weight, fontSize = size.sp)

/** Lower-case name some screens import for the same family. */
@get:JvmName("getVazirFamily")
val vazir get() = Vazir

val JBM = FontFamily(
    Font(R.font.jbm_regular, FontWeight.W400),
    Font(R.font.jbm_medium, FontWeight.W500),
    Font(R.font.jbm_semibold, FontWeight.W600),
)

val InterF = FontFamily(
    Font(R.font.inter_regular, FontWeight.W400),
    Font(R.font.inter_semibold, FontWeight.W600),
    Font(R.font.inter_bold, FontWeight.W700),
)

/**
 * Asking for ExtraBold picks the vazirmatn_extrabold file directly, with no synthesized bolding.
 */
val ScreenTitle = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.ExtraBold, fontSize = 34.sp)
val BaseText = TextStyle(fontFamily = Vazir, fontWeight = FontWeight.W400, fontSize = 16.sp)

/** Monospaced style that forces left-to-right text direction. */
@Composable
fun MonoStyle(size: Int, weight: Int = 400) =
    TextStyle(
        fontFamily = JBM,
        fontWeight = FontWeight(weight),
        fontSize = size.sp,
        textDirection = TextDirection.Ltr,
    )

/**
 * Builds its style inline instead of calling MonoStyle. For example, weight 500 and size 13 select
 * jbm_medium at 13sp.
 */
@Composable
fun MonoText(text: String, size: Int, color: Color, weight: Int = 400, modifier: Modifier = Modifier) =
    Text(
        text = text,
        style = TextStyle(fontFamily = JBM, fontWeight = FontWeight(weight), fontSize = size.sp),
        color = color,
        modifier = modifier,
    )
