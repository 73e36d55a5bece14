/*
 * Defines four tabs, each carrying a Persian label string.
 */
package com.zentefen.app.ui.screens

enum class SheetTab(val label: String) {
    SHEET("شیت کامل"),
    PLAN("پلان لوله"),
    ISO("ایزومتریک"),
    TABLES("جداول متره")
}
