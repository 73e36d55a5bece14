package com.zentefen.app.ui.screens

// Credit packs
private data class CreditPack(val id: String, val label: String, val credits: Int, val priceToman: Long, val popular: Boolean)
