/*
 * A suspend action that returns the shared screen stack to HOME through isoAppGo when invoked.
 */
package com.zentefen.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class IsoAppHomeAction(
  private val stack: SnapshotStateList<IsoScreen>
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    isoAppGo(stack, IsoScreen.HOME)
  }
}
