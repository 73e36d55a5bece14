/*
 * Shows SkeletonLayout inside the SkeletonScreen container as a preview of the loading state.
 */
package com.zentefen.app

import androidx.compose.runtime.Composable
import com.zentefen.app.ui.components.SkeletonScreen

@Composable
fun SkeletonScreenDemo() {
  SkeletonScreen {
    SkeletonLayout()
  }
}
