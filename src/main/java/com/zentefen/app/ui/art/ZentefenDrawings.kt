/*
 * Draws the app's vector artwork and project photos in Compose. ArtCanvas fits a view-box drawing
 * into its bounds, centres it, and strokes each path and text with a native Paint. Parsed paths
 * are kept in a shared file-level cache. ProjectPhoto shows the project's decoded photo file, or
 * falls back to ArtCanvas with the given spec while no readable photo exists. drawDotGrid is a
 * separate DrawScope helper for dotted backgrounds.
 */
package com.zentefen.app.ui.art

import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.PathParser
import com.zentefen.app.R
import com.zentefen.app.ZentefenProject
import com.zentefen.app.ZentefenStore
import com.zentefen.app.ui.theme.LocalZentefenColors
import kotlin.math.min

/**
 * Keyed by the raw path-data string, so each distinct string is parsed once and the same Path
 * object is reused by every later ArtCanvas draw.
 */
private val pathCache = HashMap<String, Path>()

/** Vektör çizimini boyar ve ölçekler. dash/blur/alpha/pathLength isteğe bağlı efektlerdir. */
@Composable
fun ArtCanvas(
    modifier: Modifier,
    vbW: Float,
    vbH: Float,
    color: Color,
    paths: List<ArtPath>,
    texts: List<ArtText> = emptyList(),
    dash: Float? = null,
    blur: Float? = null,
    alpha: Float? = null,
    pathLength: Float? = null,
    strokeScale: Float = 1f,
) {
    val ctx = LocalContext.current
    // Metinler için mono font; yüklenemezse sistemin mono fontu.
    val mono = remember { ResourcesCompat.getFont(ctx, R.font.jbm_regular) ?: Typeface.MONOSPACE }
    Canvas(modifier) {
        // Uniform fit scale with centring: a 300×200 canvas and a 100×100 view box give s=2,
        // offX=50, offY=0.
        val s = min(size.width / vbW, size.height / vbH)
        val offX = (size.width - vbW * s) / 2f
        val offY = (size.height - vbH * s) / 2f
        val canvas = drawContext.canvas.nativeCanvas
        val col = color.copy(alpha = color.alpha * (alpha ?: 1f))
        canvas.save()
        canvas.translate(offX, offY)
        canvas.scale(s, s)
        val argb = col.toArgb()
        for (p in paths) {
            val base = pathCache.getOrPut(p.d) { PathParser.createPathFromPathData(p.d) }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = argb
                // Overrides the alpha that setting color just applied, so colour alpha, the
                // optional alpha and the per-path alpha multiply: 0.8 × 0.5 gives 102.
                this.alpha = (col.alpha * p.alpha * 255f).toInt().coerceIn(0, 255)
                style = Paint.Style.STROKE
                strokeWidth = p.width * strokeScale
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                // The path's own dash pattern, which the dash fraction below replaces when it
                // applies.
                p.dash?.let { pathEffect = DashPathEffect(it.toFloatArray(), 0f) }
                blur?.let { reach -> maskFilter = BlurMaskFilter(reach * s, BlurMaskFilter.Blur.NORMAL) }
                // Reveal effect: a single dash of length frac×len, followed by a gap longer than
                // the whole path, so only the leading part of the stroke is drawn.
                if (dash != null) {
                    val frac = dash.coerceIn(0.01f, 1f)
                    // An explicit pathLength skips measuring, and one length is then used for
                    // every path.
                    val len = pathLength ?: PathMeasure(base, false).length
                    // For near-zero lengths the reveal is skipped, so the path keeps any p.dash
                    // pattern or draws solid.
                    if (len > 1f) {
                        val gap = len + 10000f
                        // With len 200 and dash 0.25, on=50 and gap=10200, so the first 50 units
                        // appear.
                        val on = (frac * len).coerceAtLeast(0.5f)
                        pathEffect = DashPathEffect(floatArrayOf(on, gap), 0f)
                    }
                }
            }
            canvas.drawPath(base, paint)
        }
        for (t in texts) {
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = mono
                textSize = t.size
                this.color = argb
                this.alpha = (col.alpha * t.alpha * 255f).toInt().coerceIn(0, 255)
            }
            // Text coordinates and size are in view-box units, because the canvas is still
            // translated and scaled.
            canvas.drawText(t.s, t.x, t.y, tp)
        }
        // Undoes the translate and scale so later drawing in this scope is unaffected.
        canvas.restore()
    }
}

/**
 * Çekilmiş fotoğraf; henüz yoksa [data] vektör çizimine düşer.
 */
@Composable
fun ProjectPhoto(
    project: ZentefenProject,
    modifier: Modifier = Modifier,
    data: ArtSpecData = ArtSpecs.editorBefore,
    scale: ContentScale = ContentScale.Crop,
    strokeScale: Float = 1f,
) {
    val file = ZentefenStore.photoFile(project)
    // remember + lastModified anahtarı: fotoğraf sadece dosya değişince yeniden çözülür.
    val bitmap = remember(file?.absolutePath, file?.lastModified() ?: 0L) {
        // A missing file or a failed decode gives null, which selects the vector fallback.
        file?.let { runCatching { BitmapFactory.decodeFile(it.absolutePath) }.getOrNull() }
    }
    // Bileşen çıkınca bitmap'i hemen serbest bırak.
    DisposableEffect(bitmap) {
        // This also runs when the key changes, recycling the previous bitmap once a new one
        // replaces it.
        onDispose { bitmap?.recycle() }
    }
    val b = bitmap
    // Guards against drawing a bitmap that has already been recycled.
    if (b != null && !b.isRecycled) {
        Image(bitmap = b.asImageBitmap(), contentDescription = project.name, modifier = modifier, contentScale = scale)
    } else {
        ArtCanvas(modifier, data.vbW, data.vbH, LocalZentefenColors.current.ink, data.paths, data.texts, strokeScale = strokeScale)
    }
}

/** Yüzeye nokta ızgarası çizer. */
fun DrawScope.drawDotGrid(color: Color, stepDp: Float = 16f, radiusDp: Float = 0.8f) {
    val stepPx = stepDp.dp.toPx()
    val radiusPx = radiusDp.dp.toPx()
    // Dots start one step in from the top-left edge and stop before the far edges: a width of
    // 100px with a 32px step gives x=32, 64, 96.
    var y = stepPx
    while (y < size.height) {
        var x = stepPx
        while (x < size.width) {
            drawCircle(color = color, radius = radiusPx, center = Offset(x, y))
            x += stepPx
        }
        y += stepPx
    }
}
