/*
 * Builds dateline stamps and export file names, and converts digits to or from the form selected
 * by ZentefenPrefs.numeralsOn.
 */
package com.zentefen.app

import java.util.Calendar
import java.util.Locale

/* ── Date stamps ──────────────────────────────────────────────────────────── */
private val MONTHS = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")

/** A “dd MMM · HH:mm” stamp for a project saved now. */
fun stampNow(): String {
    // Calendar.MONTH is zero-based, so January maps to MONTHS[0].
    val c = Calendar.getInstance()
    // Locale.US keeps these digits Western, and digits() can convert them later.
    return String.format(
        Locale.US, "%02d %s \u00B7 %02d:%02d",
        c.get(Calendar.DAY_OF_MONTH), MONTHS[c.get(Calendar.MONTH)],
        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
    )
}

/** Call form of [String.digits] used by the screens. */
@JvmName("digitsOf")
fun digits(s: String): String = s.digits()

/** Render digits in the chosen form (Western or Persian), leaving the rest. */
fun String.digits(): String {
    if (isEmpty()) return this
    val western = "0123456789"
    val eastern = "\u06F0\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9"
    // When numerals are off the mapping runs in reverse, so converted text returns to Western
    // digits.
    val (from, to) = if (ZentefenPrefs.numeralsOn) western to eastern else eastern to western
    val sb = StringBuilder(length)
    for (ch in this) {
        val i = from.indexOf(ch)
        sb.append(if (i >= 0) to[i] else ch)
    }
    return sb.toString()
}

/** A tidy exported-file name: the project name + a Persian marker + the extension. */
fun exportFileName(project: String, format: String): String {
    // Matching is case-sensitive, so "png" or any unknown format falls back to pdf.
    val ext = when (format) { "PNG" -> "png"; "SVG" -> "svg"; else -> "pdf" }
    // For example, "  My  Plan " becomes "_My_Plan_" and then "My_Plan", and a blank result falls
    // back to "zentefen".
    val clean = project.replace(Regex("\\s+"), "_").trim('_')
    return "${clean.ifBlank { "zentefen" }}_\u0627\u06CC\u0632\u0648\u0645\u062A\u0631\u06CC\u06A9.$ext"
}
