/*
 * Wraps onUriPicked as a Uri callback. It keeps the context plus the shared states and lists, and
 * forwards them with the picked Uri.
 */
package com.zentefen.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class AppNavLambda3(
    val context: Context,
    val stateA: MutableState<Uri?>,
    val listA: SnapshotStateList<Uri>,
    val listB: SnapshotStateList<Long?>,
    val stateB: MutableState<Long?>,
    val stateC: MutableState<String?>,
    val stateD: MutableState<String?>
) : (Uri) -> Unit {
    /**
     * The picked Uri goes last, after all the captured state, matching onUriPicked's parameter
     * order.
     */
    override fun invoke(p1: Uri) = onUriPicked(
        context,
        stateA,
        listA,
        listB,
        stateB,
        stateC,
        stateD,
        p1
    )
}
