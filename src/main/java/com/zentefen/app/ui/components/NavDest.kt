/*
 * Fixed set of three navigation destinations: HOME, LIBRARY and SETTINGS.
 */
package com.zentefen.app.ui.components

enum class NavDest { HOME, LIBRARY, SETTINGS }
