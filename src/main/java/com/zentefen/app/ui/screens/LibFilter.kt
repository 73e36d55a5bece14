/*
 * File-private filter choices, each carrying a display label string.
 */
package com.zentefen.app.ui.screens

private enum class LibFilter(val label: String) { ALL("همه"), WEEK("این هفته"), FINAL("نهایی") }
