/*
 * Two modes for the auth screen: LOGIN and REGISTER.
 */
package com.zentefen.app.ui.screens

enum class AuthMode { LOGIN, REGISTER }
