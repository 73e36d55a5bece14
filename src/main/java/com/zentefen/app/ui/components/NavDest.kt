/*
 * Navigation destinations: the three tabs HOME, LIBRARY and SETTINGS, and PROFILE.
 */
package com.zentefen.app.ui.components

enum class NavDest { HOME, LIBRARY, SETTINGS, PROFILE }
