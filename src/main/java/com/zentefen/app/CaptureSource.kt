/*
 * Enumerates the two capture sources, CAMERA and GALLERY.
 */
package com.zentefen.app

enum class CaptureSource { CAMERA, GALLERY }
