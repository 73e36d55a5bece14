package com.zentefen.app.ui.screens

/** Steps on the login/register flow. */
enum class AuthStep { PHONE_INPUT, PASSWORD_INPUT, REGISTER_OTP, FORGOT_OTP, RESET_PASSWORD }
