/*
 * Holds one project note, capped at MAX characters, in Compose state backed by shared preferences,
 * so readers recompose on edits and the text persists. hydrate loads it; update and consume write
 * through.
 */
package com.zentefen.app.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ProjectNote {
    const val MAX = 120
    const val PREF_KEY = "pref_project_note"
    private var prefs: SharedPreferences? = null
    private val valueState: MutableState<String> = mutableStateOf("")
    val value: String get() = valueState.value

    private fun store(context: Context): SharedPreferences =
        prefs ?: context.applicationContext
            .getSharedPreferences("zentefen_store", Context.MODE_PRIVATE)
            .also { prefs = it }

    // Load the persisted note once (no-op afterwards).
    fun hydrate(context: Context) {
        // The cached prefs double as the loaded flag, so an earlier update also skips loading.
        if (prefs != null) return
        valueState.value = store(context).getString(PREF_KEY, "").orEmpty().take(MAX)
    }

    fun update(context: Context, raw: String) {
        // Over-long input is cut: 150 characters keep the first 120.
        val v = raw.take(MAX)
        valueState.value = v
        store(context).edit().putString(PREF_KEY, v).apply()
    }

    // Read without clearing.
    fun peek(): String = value

    // Read once and clear.
    fun consume(context: Context): String {
        val v = value
        // An empty note returns without a write.
        if (v.isEmpty()) return v
        valueState.value = ""
        store(context).edit().putString(PREF_KEY, "").apply()
        return v
    }
}
