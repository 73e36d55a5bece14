/*
 * Immutable holder of an engineer's name, phone, credit count and role.
 */
package com.zentefen.app.ui.screens

data class EngineerProfile(
    val fullname: String,
    val phone: String,
    val credits: Int,
    val role: String,
)
