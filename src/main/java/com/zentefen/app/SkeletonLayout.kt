/*
 * Emits placeholder blocks: a short title bar, a tall rounded card and a narrow caption line,
 * separated by 14 dp gaps, then SkeletonAccountBlock.
 */
package com.zentefen.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zentefen.app.ui.components.SkeletonAccountBlock
import com.zentefen.app.ui.components.SkeletonBlock

@Composable
fun SkeletonLayout() {
  // The title bar takes 45% of the width; each corner radius is close to half the block height.
  SkeletonBlock(
    Modifier.fillMaxWidth(0.45f).height(22.dp),
    cornerRadius = 8
  )
  Spacer(Modifier.height(14.dp))
  SkeletonBlock(
    Modifier.fillMaxWidth().height(200.dp),
    cornerRadius = 20
  )
  Spacer(Modifier.height(14.dp))
  SkeletonBlock(
    Modifier.fillMaxWidth(0.3f).height(14.dp),
    cornerRadius = 7
  )
  // No spacer comes before this, so it follows the caption line directly.
  SkeletonAccountBlock()
}
