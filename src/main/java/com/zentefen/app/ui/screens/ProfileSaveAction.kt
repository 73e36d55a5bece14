/*
 * Packages the profile save step as a plain () -> Unit, so it can be handed to anything that
 * expects a no-argument callback.
 */
package com.zentefen.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProfileSaveAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val draftName: MutableState<String>,
    private val formError: MutableState<String?>,
    private val formNotice: MutableState<String?>,
    private val profile: MutableState<EngineerProfile>,
    private val form: MutableState<ProfileForm>,
    private val loadError: MutableState<String?>
) : () -> Unit {
    /**
     * Forwards the captured states unchanged to saveProfileName. Unlike saveName, it passes no
     * fallback name.
     */
    override fun invoke(): Unit = saveProfileName(scope, busy, draftName, formError, formNotice, profile, form, loadError)
}
