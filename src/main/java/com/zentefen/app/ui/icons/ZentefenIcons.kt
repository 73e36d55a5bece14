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
