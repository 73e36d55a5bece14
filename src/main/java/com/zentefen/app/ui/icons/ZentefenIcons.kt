/*
 * Builds stroked vector icons from SVG path strings, drawing each one as a black, round-capped
 * stroke on a 24x24 viewport.
 */
package com.zentefen.app.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Parses SVG-style path data, for example "M4 6h16", into Compose path nodes.
 */
private fun nodes(d: String): List<PathNode> = PathParser().parsePathString(d).toNodes()

/**
 * sw is the stroke width in viewport units; because 24dp matches the 24-unit viewport, one unit
 * renders as one dp.
 */
private fun buildIcon(name: String, paths: List<String>, sw: Float = 1.5f): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // Each string becomes a separate path drawn in list order, so later paths paint over
        // earlier ones.
        paths.forEach { p ->
            addPath(nodes(p), stroke = SolidColor(Color.Black), strokeAlpha = 1f,
                strokeLineWidth = sw, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }.build()

/** The app's stroked icons; the capitalised names are the same icons under the names some screens use. */
object ZentefenIcons {
    val alert = buildIcon("alert", listOf("M12 3l10 18H2z", "M12 10v5", "M12 18v.5"))
    val arrow = buildIcon("arrow", listOf("M19 12H5", "M11 6l-6 6 6 6"))
    val arrowDown = buildIcon("arrowDown", listOf("M12 5v14", "M6 13l6 6 6-6"))
    val arrowLeft = buildIcon("arrowLeft", listOf("M19 12H5", "M11 6l-6 6 6 6"))
    val bell = buildIcon("bell", listOf("M6 16V11a6 6 0 0 1 12 0v5l2 2H4z", "M10 21h4"))
    val box = buildIcon("box", listOf("M4 7l8-4 8 4v10l-8 4-8-4z", "M4 7l8 4 8-4", "M12 11v10"))
    val camera = buildIcon("camera", listOf("M3 8h4l2-3h6l2 3h4v11H3z", "M12 10a3.5 3.5 0 1 0 0 7a3.5 3.5 0 1 0 0-7"))
    val check = buildIcon("check", listOf("M5 12l5 5L20 7"))
    val chevronLeft = buildIcon("chevronLeft", listOf("M15 6l-6 6 6 6"))
    val close = buildIcon("close", listOf("M6 6l12 12", "M18 6L6 18"))
    val cloud = buildIcon("cloud", listOf("M7 18h10a4 4 0 0 0 0-8a6 6 0 0 0-11.5 1.5A3.5 3.5 0 0 0 7 18z"))
    val export = buildIcon("export", listOf("M12 15V3", "M7 8l5-5 5 5", "M5 14v6h14v-6"))
    val grid = buildIcon("grid", listOf("M4 4h7v7H4z", "M13 4h7v7h-7z", "M4 13h7v7H4z", "M13 13h7v7h-7z"))
    val image = buildIcon("image", listOf("M3 5h18v14H3z", "M3 16l5-5 4 4 3-3 6 6"))
    val layers = buildIcon("layers", listOf("M12 3l9 5-9 5-9-5z", "M3 13l9 5 9-5"))
    val list = buildIcon("list", listOf("M8 6h12", "M8 12h12", "M8 18h12", "M4 6h.5", "M4 12h.5", "M4 18h.5"))
    val lock = buildIcon("lock", listOf("M5 11h14v10H5z", "M8 11V7a4 4 0 0 1 8 0v4"))
    val moon = buildIcon("moon", listOf("M20 14A8 8 0 1 1 10 4a6 6 0 0 0 10 10z"))
    val phone = buildIcon("phone", listOf("M7 2h10v20H7z", "M11 18h2"))
    val scale = buildIcon("scale", listOf("M3 17l14-14 4 4-14 14z", "M7 13l2 2", "M10 10l2 2", "M13 7l2 2"))
    val send = buildIcon("send", listOf("M21 3L3 10l7 3 3 7z", "M10 13l11-10"))
    val sliders = buildIcon("sliders", listOf("M4 6h16", "M4 12h16", "M4 18h16", "M9 4v4", "M15 10v4", "M7 16v4"))
    val sparkles = buildIcon("sparkles", listOf("M12 3l2 5 5 2-5 2-2 5-2-5-5-2 5-2z", "M19 16l1 2 2 1-2 1-1 2-1-2-2-1 2-1z"))
    val sun = buildIcon("sun", listOf("M12 8a4 4 0 1 0 0 8a4 4 0 1 0 0-8", "M12 2v2", "M12 20v2", "M2 12h2", "M20 12h2"))
    val user = buildIcon("user", listOf("M12 4a4 4 0 1 0 0 8a4 4 0 1 0 0-8", "M4 21a8 8 0 0 1 16 0"))
    val warn = alert
    val eye = buildIcon("eye", listOf("M2 12s4-7 10-7 10 7 10 7-4 7-10 7S2 12 2 12z", "M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6"))
    val eyeOff = buildIcon("eyeOff", listOf("M2 12s4-7 10-7 10 7 10 7-4 7-10 7S2 12 2 12z", "M3 3l18 18"))
    val shield = buildIcon("shield", listOf("M12 3l8 3v6c0 5-4 8-8 9-4-1-8-4-8-9V6z", "M9 12l2 2 4-4"))

    @get:JvmName("getAlertIcon") val Alert = alert
    @get:JvmName("getArrowIcon") val Arrow = arrow
    @get:JvmName("getCheckIcon") val Check = check
    @get:JvmName("getEyeIcon") val Eye = eye
    @get:JvmName("getEyeOffIcon") val EyeOff = eyeOff
    @get:JvmName("getLockIcon") val Lock = lock
    val Person = user
    @get:JvmName("getPhoneIcon") val Phone = phone
    @get:JvmName("getShieldIcon") val Shield = shield
}
