package com.zentefen.app.ui.screens

// Credit purchase model
internal data class CreditOrder(
    val packcd: String, val amountRial: Long, val refcd: Long, val status: String, val createdAt: String
)
