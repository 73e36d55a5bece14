/*
 * Turns the shared drawing from ArtSpecs.exportArt into file bytes in one of three formats, then
 * stores those bytes on the device. render picks the builder. SVG is assembled as text. PNG is
 * drawn on a 1400×1760 bitmap. PDF is drawn on a 1400×990 bitmap, compressed to JPEG and wrapped
 * in a hand-built five-object PDF with its own xref table. save takes the finished bytes, tries
 * Downloads/Zentefen through MediaStore, and falls back to the app's own folder, returning a short
 * Persian status line. Only constants live in the object, so every call reads exportArt afresh.
 */
package com.zentefen.app

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.graphics.PathParser
import com.zentefen.app.ui.art.ArtPath
import com.zentefen.app.ui.art.ArtSpecs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * نگارشگر خروجی — سه قالب، کلاینت‌ساید.
 * گره‌های طرح از [ArtSpecs.exportArt] می‌آیند.
 * کد بازگشتی = بایت‌های آماده؛ [save] آن‌ها را در Downloads/Zentefen می‌نویسد.
 */
object ExportWriter {

    /**
     * The literal is larger than Int.MAX_VALUE and so is typed as Long; toInt() keeps its bits as
     * an ARGB int with full alpha, which each paint later overrides per path or text.
     */
    private const val INK = 0xFF0B1A33.toInt()      // خطوط (جوهر)
    private const val PAPER = 0xFFFFFFFF.toInt()    // پس‌زمینه (کاغذ)

    // ابعاد برگه بر حسب pt (نقطه‌ی PDF) — A3 افقی، SVG هم بر همین مقیاس
    private val PAPER_PT = mapOf(
        "A3" to (1190.55f to 841.89f),
        "A4" to (841.89f to 595.28f),
        "A2" to (1683.78f to 1190.55f),
    )

    /** اندازه‌ی قابل‌فهم برای کاربر فارسی (B → KB → MB). اعداد ASCII با جداکننده‌ی نقطه. */
    fun humanSize(bytes: Long): String = when {
        // Worked cases: 3,500,000 bytes gives 3.338…, printed as "3.3 MB"; 1536 bytes gives 1.5,
        // which the formatter rounds half-up to "2 KB"; 900 bytes stays "900 B".
        bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        bytes >= 1024L -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
        else -> "$bytes B"
    }

    fun fileNameFor(project: String, format: String): String = exportFileName(project, format)

    // ===== SVG =====
    private fun svg(project: String, paper: String): ByteArray {
        val art = ArtSpecs.exportArt
        // Any paper name missing from PAPER_PT, including null-free typos, falls back to A3
        // dimensions.
        val (pw, ph) = PAPER_PT[paper] ?: PAPER_PT.getValue("A3")
        val pad = 8f
        val sb = StringBuilder()
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" ")
        sb.append("width=\"${fmt(pw)}pt\" height=\"${fmt(ph)}pt\" ")
        // The viewBox grows the drawing by pad on every side, so for a 400-wide art the box spans
        // -8 to 408, and the physical width/height in pt stretch that box onto the chosen sheet.
        sb.append("viewBox=\"${fmt(-pad)} ${fmt(-pad)} ${fmt(art.vbW + 2 * pad)} ${fmt(art.vbH + 2 * pad)}\">\n")
        sb.append("<rect x=\"${fmt(-pad)}\" y=\"${fmt(-pad)}\" width=\"${fmt(art.vbW + 2 * pad)}\" height=\"${fmt(art.vbH + 2 * pad)}\" fill=\"#FFFFFF\"/>\n")
        sb.append("<g fill=\"none\" stroke=\"#0B1A33\" stroke-linecap=\"round\" stroke-linejoin=\"round\">\n")
        for (p in art.paths) sb.append(svgPath(p))
        sb.append("</g>\n<g fill=\"#0B1A33\" font-family=\"sans-serif\" font-size=\"10\">\n")
        for (t in art.texts) {
            sb.append("<text x=\"${fmt(t.x)}\" y=\"${fmt(t.y)}\" font-size=\"${fmt(t.size)}\"")
            // Opacity is written only when below 1, keeping fully opaque texts free of the
            // attribute.
            if (t.alpha < 1f) sb.append(" opacity=\"${fmt(t.alpha)}\"")
            sb.append(">${xmlEscape(t.s)}</text>\n")
        }
        sb.append("</g>\n")
        // The project name sits in the bottom-left padding strip: 4 units in from the left pad
        // edge and 2 units above the bottom edge.
        sb.append("<text x=\"${fmt(-pad + 4f)}\" y=\"${fmt(art.vbH + pad - 2f)}\" font-size=\"7\" fill=\"#6B7793\">")
            .append(xmlEscape(project)).append("</text>\n")
        sb.append("</svg>\n")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    private fun svgPath(p: ArtPath): String {
        val sb = StringBuilder()
        // Path data goes through xmlEscape because it is placed inside a double-quoted attribute.
        sb.append("<path d=\"").append(xmlEscape(p.d)).append("\"")
        sb.append(" stroke-width=\"${fmt(p.width)}\"")
        // A null dash leaves the stroke solid; otherwise values are space-joined, e.g. [4, 2]
        // becomes "4.00 2.00".
        p.dash?.let { d -> sb.append(" stroke-dasharray=\"").append(d.joinToString(" ") { fmt(it) }).append("\"") }
        if (p.alpha < 1f) sb.append(" opacity=\"${fmt(p.alpha)}\"")
        sb.append("/>\n")
        return sb.toString()
    }

    // ===== PNG =====
    private fun png(project: String): ByteArray {
        val art = ArtSpecs.exportArt
        val W = 1400
        val H = 1760
        // The 16 adds the same 8-unit margin per side as the SVG; for a 400×500 viewBox the width
        // ratio is 1400/416≈3.37 and the height ratio 1760/516≈3.41, so 3.37 is used and the
        // drawing fills the width.
        val scale = minOf(W / (art.vbW + 16f), H / (art.vbH + 16f))
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(PAPER)
        // طرح وسط‌چین در بوم.
        cv.translate((W - art.vbW * scale) / 2f, (H - art.vbH * scale) / 2f)
        cv.scale(scale, scale)

        val pp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        for (ap in art.paths) {
            // Path data that PathParser cannot parse is skipped, so one bad path does not abort
            // the whole export.
            val path = runCatching { PathParser.createPathFromPathData(ap.d) }.getOrNull() ?: continue
            pp.strokeWidth = ap.width
            // Alpha is applied after the colour was set, so 0.5 gives 127 and values outside 0..1
            // are clamped into 0..255.
            pp.alpha = (ap.alpha * 255).toInt().coerceIn(0, 255)
            // The same Paint is reused for every path, so a path without dashes must clear the
            // effect or it would inherit the previous path's dash pattern.
            ap.dash?.let { d ->
                // The canvas is already scaled, so the dash lengths stay in viewBox units.
                pp.pathEffect = DashPathEffect(d.toFloatArray(), 0f)
            } ?: run { pp.pathEffect = null }
            cv.drawPath(path, pp)
        }
        pp.pathEffect = null

        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL) }
        for (txt in art.texts) {
            tp.textSize = txt.size
            tp.alpha = (txt.alpha * 255).toInt().coerceIn(0, 255)
            cv.drawText(txt.s, txt.x, txt.y, tp)
        }
        tp.alpha = 255; tp.textSize = 7f
        // The label is drawn in viewBox units under the canvas scale, just left of and below the
        // art at size 7, at full opacity regardless of the last text's alpha.
        cv.drawText(project, -4f, art.vbH + 10f, tp)

        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value has no effect; the bitmap is recycled once its
        // bytes are in the stream.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        bmp.recycle()
        return out.toByteArray()
    }

    // ===== PDF (رشته‌سازهای خودی + تصویر فشرده‌ی JPEG) =====
    private fun pdf(paper: String): ByteArray {
        val art = ArtSpecs.exportArt
        val (pw, ph) = PAPER_PT[paper] ?: PAPER_PT.getValue("A3")

        // طرح روی یک بیت‌مپ رسم می‌شود؛ PDF فقط یک تصویر JPEG دارد.
        val ow = 1400
        val oh = 990
        val bw = art.vbW + 16f
        val bh = art.vbH + 16f
        // Same fit rule as the PNG but on a landscape 1400×990 canvas; dashes and the project
        // label are not drawn here.
        val fit = minOf(ow / bw, oh / bh)
        val bmp = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(PAPER)
        cv.translate((ow - art.vbW * fit) / 2f, (oh - art.vbH * fit) / 2f)
        cv.scale(fit, fit)
        val pp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        for (ap in art.paths) {
            val path = runCatching { PathParser.createPathFromPathData(ap.d) }.getOrNull() ?: continue
            pp.strokeWidth = ap.width
            pp.alpha = (ap.alpha * 255).toInt().coerceIn(0, 255)
            cv.drawPath(path, pp)
        }
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK }
        for (txt in art.texts) {
            tp.textSize = txt.size
            tp.alpha = (txt.alpha * 255).toInt().coerceIn(0, 255)
            cv.drawText(txt.s, txt.x, txt.y, tp)
        }

        val jpegOut = ByteArrayOutputStream()
        // Quality 92 of 100 trades size for sharpness; these JPEG bytes become the PDF's only
        // image.
        bmp.compress(Bitmap.CompressFormat.JPEG, 92, jpegOut)
        bmp.recycle()
        val jpeg = jpegOut.toByteArray()

        val margin = 36f
        // ناحیه‌ی تصویر بر حسب pt: درون حاشیه، چسبیده به لبه‌ی بالا
        val imgW = pw - 2 * margin
        val imgH = ph - 2 * margin
        val dw = minOf(imgW, imgH * ow / oh)
        // Both sides follow the bitmap ratio within the printable area. On A3, imgW=1118.55 gives
        // 990×1118.55/1400≈790.97, above imgH=769.89, so dh=769.89 and dw=769.89×1400/990≈1088.73.
        val dh = minOf(oh * imgW / ow, imgH)
        val dx = margin
        // PDF coordinates start at the bottom-left, so subtracting dh from the top margin line
        // pins the image to the top edge.
        val dy = ph - margin - dh

        // اشیاء ۱ تا ۳: کاتالوگ، فهرست صفحه‌ها و خود صفحه.
        val objs = arrayOfNulls<ByteArray>(3)
        // ISO-8859-1 maps each character to exactly one byte, which keeps the byte offsets
        // recorded in the xref table exact.
        objs[0] = "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n".toByteArray(Charsets.ISO_8859_1)
        objs[1] = "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n".toByteArray(Charsets.ISO_8859_1)
        objs[2] = ("3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${fmt(pw)} ${fmt(ph)}] " +
            "/Resources << /XObject << /Im0 4 0 R >> /ProcSet [/PDF /Text /ImageC] >> /Contents 5 0 R >>\nendobj\n")
            .toByteArray(Charsets.ISO_8859_1)

        fun xobjectImage(): ByteArray {
            // DCTDecode lets the JPEG bytes be embedded unchanged; Width/Height must match the
            // 1400×990 bitmap and Length must equal the JPEG byte count.
            val head = "4 0 obj\n<< /Type /XObject /Subtype /Image /Width $ow /Height $oh " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>\nstream\n"
            val out = head.toByteArray(Charsets.ISO_8859_1) + jpeg +
                "\nendstream\nendobj\n".toByteArray(Charsets.ISO_8859_1)
            return out
        }
        // افزودن شیء تصویر به عنوان شیء ۴
        val allObjs = objs.toList() + xobjectImage()

        // The cm matrix scales the image's unit square to dw×dh and moves it to (dx, dy); q/Q save
        // and restore the graphics state around the draw.
        val content = "q ${fmt(dw)} 0 0 ${fmt(dh)} ${fmt(dx)} ${fmt(dy)} cm /Im0 Do Q\n"
        val contentBytes = content.toByteArray(Charsets.ISO_8859_1)
        val contentObj = ("5 0 obj\n<< /Length ${contentBytes.size} >>\nstream\n")
            .toByteArray(Charsets.ISO_8859_1) + contentBytes +
            "endstream\nendobj\n".toByteArray(Charsets.ISO_8859_1)
        val finalObjs = allObjs.toMutableList() + contentObj

        // مونتاژ PDF با جدول xref
        val header = "%PDF-1.4\n%âãÏÓ\n".toByteArray(Charsets.ISO_8859_1)
        // The header's second line holds characters above 127, each one byte in ISO-8859-1,
        // marking the file as binary.
        val body = ByteArrayOutputStream()
        body.write(header)
        val offsets = IntArray(finalObjs.size + 1)
        offsets[0] = header.size
        for (i in finalObjs.indices) {
            // Each entry records where object i+1 starts, counted from the file's first byte,
            // since the header is already in body.
            offsets[i + 1] = body.size()
            body.write(finalObjs[i])
        }
        val xrefStart = body.size()
        val xref = StringBuilder()
        xref.append("xref\n0 ${finalObjs.size + 1}\n")
        // Entry 0 is the mandatory free-list head with generation 65535.
        xref.append("0000000000 65535 f \n")
        for (i in 1..finalObjs.size) {
            // Each xref line must be exactly 20 bytes: 10-digit offset, space, 5-digit generation,
            // space, "n", space and newline.
            xref.append(String.format(Locale.US, "%010d 00000 n \n", offsets[i]))
        }
        xref.append("trailer\n<< /Size ${finalObjs.size + 1} /Root 1 0 R >>\n")
        // startxref points at the byte where the "xref" keyword begins, which readers use to
        // locate the table.
        xref.append("startxref\n$xrefStart\n%%EOF\n")
        body.write(xref.toString().toByteArray(Charsets.ISO_8859_1))
        return body.toByteArray()
    }

    /** رندر بایت‌های فایل برای قالب/برگه‌ی داده‌شده. */
    fun render(project: String, format: String, paper: String): ByteArray = when (format) {
        "SVG" -> svg(project, paper)
        "PNG" -> png(project)
        else -> pdf(paper)
    }

    /** نگارش فایل و برگرداندن اعلان کوتاه (حجم، یا دلیل شکست). */
    fun save(context: Context, fileName: String, format: String, bytes: ByteArray): String {
        // The size is computed before writing, so it reports the byte count even if the first
        // attempt fails and the fallback is used.
        val size = humanSize(bytes.size.toLong())
        val saved = try {
            write(context, fileName, format, bytes)
        } catch (e: Exception) {
            null
        }
        // A non-null Uri means MediaStore accepted the file; null or a thrown exception falls
        // through to the app-folder attempt.
        if (saved != null) return "ذخیره شد · $size · در بخش دانلودها"
        return try {
            writeToAppDir(context, fileName, bytes)
            "ذخیره شد · $size · در پوشه‌ی دانلود برنامه"
        } catch (e: Exception) {
            "ذخیره نشد: ${e.message ?: "خطای ناشناخته"}"
        }
    }

    /** پوشه‌ی خودِ برنامه (بدون نیاز به مجوز)؛ اگر حافظه‌ی خارجی در دسترس نباشد، پوشه‌ی داخلی. */
    private fun writeToAppDir(context: Context, fileName: String, bytes: ByteArray): File {
        // getExternalFilesDir can return null when external storage is unavailable, and then the
        // internal filesDir is used; an existing file of the same name is overwritten.
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, "Zentefen")
        dir.mkdirs()
        val out = File(dir, fileName)
        FileOutputStream(out).use { it.write(bytes) }
        return out
    }

    /** نگارش در Downloads/Zentefen. اندروید ۱۰+ مجوز لازم ندارد (MediaStore). */
    private fun write(context: Context, fileName: String, format: String, bytes: ByteArray): Uri? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeOf(format))
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Zentefen")
                // While IS_PENDING is 1 the entry is hidden from other apps, so a half-written
                // file is not visible.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            // A null insert result is reported as null, which makes save try the app folder.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            try {
                // A null stream is turned into an IllegalStateException so the catch below deletes
                // the row and save sees the failure.
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: error("باز کردن جریان خروجی ممکن نشد")
            } catch (e: Exception) {
                runCatching { resolver.delete(uri, null, null) }  // سطر ناتمامِ IS_PENDING پاک شود (وگرنه فایلِ نیمه در Downloads می‌ماند)
                throw e
            }
            values.clear()
            // Clearing the pending flag only after a complete write publishes the finished file.
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return uri
        } else {
            // پیش از اندروید ۱۰: نگارش در پوشه‌ی خودِ برنامه
            writeToAppDir(context, fileName, bytes)
            return null
        }
    }

    /**
     * Unknown formats map to PDF, matching render, which also builds a PDF for anything other than
     * SVG or PNG.
     */
    private fun mimeOf(format: String) = when (format) {
        "PNG" -> "image/png"
        "SVG" -> "image/svg+xml"
        else -> "application/pdf"
    }

    // ===== کمکی‌ها =====
    private fun fmt(v: Float): String = String.format(Locale.US, "%.2f", v)

    /**
     * The ampersand is replaced first; doing it later would turn the "&" inside the entities
     * already inserted into "&amp;".
     */
    private fun xmlEscape(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
}
