/*
 * Holds the content of one sheet as read-only values: header text fields, pipeline and equipment
 * rows, label-value pairs for technical specs, a list of space names, and notes. The companion's
 * sample() builds a filled-in instance with fixed Persian sample text. Its file number and date
 * are derived from today's Gregorian date through the Jalali helper.
 */
package com.zentefen.app.ui.screens

import com.zentefen.app.ui.util.Jalali
import java.util.Calendar

data class SheetData(
    val fileNo: String,
    val date: String,
    val client: String,
    val address: String,
    val designer: String,
    val inspector: String,
    val pipeline: List<PipelineRow>,
    val techSpecs: List<Pair<String, String>>,
    val equipment: List<EquipmentItem>,
    val spaces: List<String>,
    val notes: String
) {
    companion object {
        /**
         * Reads the clock once into cal so the file number and the date are built from the same
         * day, even if sample() runs across midnight.
         */
        fun sample(): SheetData {
            val cal = Calendar.getInstance()
            // Calendar.MONTH counts from zero, so one is added; for example, March is read as 2
            // and passed as 3.
            val (jy, jm, jd) = Jalali.toJalali(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
            )
            // The Jalali parts are zero-padded into year/month/day form; for example, 1403, 5 and
            // 7 become "1403/05/07".
            val fileNo = "%04d/%02d/%02d".format(jy, jm, jd)
            // Jalali.format gets the same Gregorian year, month and day as the conversion above.
            val date = Jalali.format(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
            )
            return SheetData(
                fileNo = fileNo,
                date = date,
                client = "آقای نمونه",
                address = "شهر نمونه، خیابان اول، پلاک ۱۴",
                designer = "مهندس طراح",
                inspector = "مهندس ناظر",
                pipeline = listOf(
                    PipelineRow("1", "کنتور › شیر اصلی", "4.2", "1\""),
                    PipelineRow("2", "شیر اصلی › آشپزخانه", "8.6", "1\""),
                    PipelineRow("3", "آشپزخانه › پکیج", "6.4", "1/2\""),
                    PipelineRow("4", "پکیج › موتورخانه", "3.8", "1/2\"")
                ),
                techSpecs = listOf(
                    "نوع لوله" to "API 5L / PE",
                    "فشار کاری" to "200 mbar",
                    "روش اجرا" to "روکار / توکار",
                    "استاندارد" to "IGS-M-PL-001"
                ),
                equipment = listOf(
                    EquipmentItem("1", "کنتور گاز", "1", "G-1.6"),
                    EquipmentItem("2", "شیر اصلی", "1", "BV-1\""),
                    EquipmentItem("3", "رگلاتور فشار", "1", "PR-200"),
                    EquipmentItem("4", "شیر شعله\u200cگیر", "6", "LV-1/2\"")
                ),
                spaces = listOf("آشپزخانه", "پکیج", "پذیرایی", "اتاق خواب", "سرویس"),
                notes = "کلیه اجراها مطابق با استاندارد مبحث ۱۷ شرکت گاز استان می\u200cباشد."
            )
        }
    }
}
