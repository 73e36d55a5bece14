package com.zentefen.app.ui.screens

internal enum class ProfileForm { NONE, NAME, PASSWORD }
