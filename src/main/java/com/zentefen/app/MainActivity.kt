/*
 * The activity draws edge to edge, into display cutouts on API 28 and later. It forces
 * right-to-left layout for the whole UI and starts IsoApp inside ZentefenPhoneCanvas. deepLinkTab
 * reads the launch intent's URI to pick a starting tab.
 */
package com.zentefen.app

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat
import com.zentefen.app.ui.theme.ZentefenPhoneCanvas

class MainActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    enableEdgeToEdge()
    WindowCompat.setDecorFitsSystemWindows(window, false)

    // The cutout mode constant exists only from API 28 (P), so older versions skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.attributes = window.attributes.apply {
        layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
    }

    setContent {
      CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl
      ) {
        ZentefenPhoneCanvas {
          IsoApp(
            openTabOnStart = deepLinkTab(intent?.data)
          )
        }
      }
    }
  }

  // The "history" flag (or else "new") must be "1" or "true"; the tab is "new" when a "new" parameter is present.
  private fun deepLinkTab(uri: Uri?): String? {
    // history wins over new when both are present. Only the flag is trimmed, so a value such as "
    // true " still passes.
    val flag = (uri?.getQueryParameter("history") ?: uri?.getQueryParameter("new"))
      ?.trim() ?: return null
    return when {
      flag != "1" && flag != "true" -> null
      // Examples: "?history=true" gives "library", "?new=1" gives "new", "?history=1&new=0" gives
      // "new", and "?history=0" gives null.
      uri?.getQueryParameter("new") == null -> "library"
      else -> "new"
    }
  }
}
