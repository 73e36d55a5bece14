/*
 * Declares a singleton object that has no members or fonts yet.
 */
package com.zentefen.app.ui.theme

object ZentefenFonts
