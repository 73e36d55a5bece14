/*
 * Record of one guide step: number text, title, body.
 */
package com.zentefen.app.ui.screens

internal data class GuideStep(
    val n: String,
    val title: String,
    val body: String,
)
