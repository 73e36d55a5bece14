/*
 * Immutable holder for one account's name, phone, credit count and role.
 */
package com.zentefen.app.ui.screens

data class AccountSnapshot(val fullname: String, val phone: String, val credits: Int, val role: String)
