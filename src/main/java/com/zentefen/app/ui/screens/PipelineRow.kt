/*
 * One pipeline table row; length and size are kept as text.
 */
package com.zentefen.app.ui.screens

data class PipelineRow(
    val row: String,
    val route: String,
    val lengthM: String,
    val sizeInch: String,
)
