package com.zentefen.app.ui.screens

private enum class ProfileForm { NONE, NAME, PASSWORD }
