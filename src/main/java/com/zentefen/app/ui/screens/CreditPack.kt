package com.zentefen.app.ui.screens

// Credit packs
internal data class CreditPack(val id: String, val label: String, val credits: Int, val priceToman: Long, val popular: Boolean)
