/*
 * Lists the thirteen screen values that the SnapshotStateList stacks given to isoAppGo hold.
 */
package com.zentefen.app

enum class IsoScreen {
  HOME, PROCESS, EDITOR, EXPORT, LIBRARY, SETTINGS,
  ERROR, SUCCESS, SHEET, GUIDE, PROFILE, CREDITS, CONTACT
}
