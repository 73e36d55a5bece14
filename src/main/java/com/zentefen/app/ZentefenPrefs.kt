/*
 * Keeps numeral, grid, line weight and grid step settings in process-wide Compose snapshot state,
 * so composables reading them recompose when they change.
 */
package com.zentefen.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ZentefenPrefs {
  var numeralsOn by mutableStateOf(true)
  var gridOn by mutableStateOf(true)
  var lineWeight by mutableFloatStateOf(1.5f)
  var gridStepMm by mutableFloatStateOf(10f)

  /**
   * These values must match the initializers above so that reset restores the startup defaults.
   */
  fun reset() {
    numeralsOn = true
    gridOn = true
    lineWeight = 1.5f
    gridStepMm = 10f
  }
}
