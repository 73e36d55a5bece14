/*
 * One equipment table row; every field, quantity included, is text.
 */
package com.zentefen.app.ui.screens

data class EquipmentItem(
    val row: String,
    val item: String,
    val qty: String,
    val model: String,
)
