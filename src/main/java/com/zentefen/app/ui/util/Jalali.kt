/*
 * Converts Gregorian dates to the Jalali calendar and renders them as zero-padded year/month/day
 * strings passed through digits. formatStamp parses a day-month-time stamp, infers the year from
 * the current clock and hands off to format, which calls toJalali. The only shared state is the
 * two read-only lookup tables.
 */
package com.zentefen.app.ui.util

import com.zentefen.app.digits

import java.util.Calendar
import java.util.Locale

/**
 * Gregorian → Jalali (Solar Hijri) date conversion.
 */
object Jalali {

    // Days before each Gregorian month in a non-leap year.
    private val gDM = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)

    private val G_MONTHS = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN",
        "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")

    /** @return Triple(jy, jm, jd) */
    fun toJalali(gyIn: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
        val gy = gyIn - 1600
        // Leap days of the current year count only once February is over.
        val gy2 = if (gm > 2) gyIn - 1599 else gy
        // Counts days from a fixed origin. For 2024-03-20, gy=424 and gy2=425 give
        // 154760+107-5+2-80+20+59 = 154863.
        var days = 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 - 80 + gd + gDM[gm - 1]
        // Continuing the example: 154863/12053 = 12 gives jy=1375 with 10227 left. Then 10227/1461
        // = 7 adds 28 to reach 1403 with 0 left, which becomes month 1, day 1.
        var jy = 979 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        // A remainder above 365 loses one day before splitting into 365-day years, so the first
        // year of each 1461-day block holds 366 days.
        if (days > 365) {
            days--
            jy += days / 365
            days %= 365
        }
        // First six months have 31 days, the rest 30.
        val jm = if (days < 186) days / 31 + 1 else (days - 186) / 30 + 7
        val jd = (if (days < 186) days % 31 else (days - 186) % 30) + 1
        return Triple(jy, jm, jd)
    }

    fun format(gy: Int, gm: Int, gd: Int): String {
        val (jyy, jmm, jdd) = toJalali(gy, gm, gd)
        // Locale.US keeps the formatted digits ASCII before they go to digits.
        return String.format(Locale.US, "%04d/%02d/%02d", jyy, jmm, jdd).let(::digits)
    }

    /** Converts a "6 AUG · 21:41" stamp to a Jalali date stamp; returns the input unchanged if it doesn't match. */
    fun formatStamp(stamp: String): String {
        // The pattern is anchored and the stamp trimmed, so any extra text makes the function
        // return the stamp as given.
        val match = Regex("^(\\d{1,2})\\s+([A-Z]{3})\\s+·\\s+(\\d{2}:\\d{2})$").find(stamp.trim()) ?: return stamp
        val day = match.groupValues[1]
        val mon = match.groupValues[2]
        val time = match.groupValues[3]
        val gi = G_MONTHS.indexOf(mon)
        if (gi < 0) return stamp
        val cal = Calendar.getInstance()
        val gy = cal.get(Calendar.YEAR)
        val gNow = cal.get(Calendar.MONTH) + 1 // 1..12
        val monNum = gi + 1
        // A date whose month is ahead of "now" can't be this year.
        val year = if (monNum > gNow) gy - 1 else gy
        return format(year, monNum, day.toInt()) + " · " + digits(time)
    }
}
