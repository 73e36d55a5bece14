/*
 * Wraps onFlagChanged as a Boolean callback. It holds the context and the shared Compose states
 * and lists, and each call hands over the same objects with the incoming flag last.
 */
package com.zentefen.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class AppNavLambda2(
    val context: Context,
    val stateA: MutableState<Uri?>,
    val stateB: MutableState<Long?>,
    val listA: SnapshotStateList<Long>,
    val listB: SnapshotStateList<IsoResolution>,
    val stateC: MutableState<String?>,
    val stateD: MutableState<String?>,
    val stateE: MutableState<String?>
) : (Boolean) -> Unit {
    /**
     * Every call passes the same state holders, so whatever onFlagChanged writes into them lands
     * in shared state.
     */
    override fun invoke(p1: Boolean) = onFlagChanged(
        context,
        stateA,
        stateB,
        listA,
        listB,
        stateC,
        stateD,
        stateE,
        p1
    )
}
