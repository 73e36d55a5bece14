/*
 * Builds the app's Compose navigation shell, which passes three gates in order: sign-in, then a
 * server session, then the main screens. Only after both gates pass does it refresh from the
 * server and set up a back stack of IsoScreen values, whose top entry picks the screen that
 * AnimatedContent shows. A camera or gallery capture becomes a new project in ZentefenStore and
 * moves through processing, editing, export and a done screen. Those screens share state through
 * remembered variables held here, such as the project being edited, export choices and the error
 * message, and not through the stack entries.
 */
package com.zentefen.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zentefen.app.api.ApiClient
import com.zentefen.app.ui.screens.AuthMode
import com.zentefen.app.ui.screens.AuthScreen
import com.zentefen.app.ui.theme.ZentefenTheme
import java.io.File
import kotlinx.coroutines.coroutineScope

/**
 * The app's navigation shell.
 *
 * Camera and gallery captures come in through activity-result launchers, and
 * a library deep link starts the stack on the library so back leads home
 * rather than out of Zentefen.
 */
@Composable
fun IsoApp(
    previewMode: Boolean = false,
    openTabOnStart: String? = null,
) {
    val initialIntent = openTabOnStart
    val context = LocalContext.current
    // Wrapped in remember so attach runs once while this composable stays in the composition, not
    // on every recomposition.
    remember { ZentefenStore.attach(context) }
    val projects = ZentefenStore.projects
    val dark = ZentefenStore.dark

    // Nothing else is shown until someone is signed in.
    val authedState = remember { mutableStateOf(ZentefenStore.signedInName != null) }
    var authed by authedState
    // The auth screen offers login when the store reports an existing account and registration
    // otherwise; completing it flips authed, which recomposes into the rest of the shell.
    if (!authed) {
        ZentefenTheme(dark) {
            AuthScreen(
                if (ZentefenStore.hasAccount(context)) AuthMode.LOGIN else AuthMode.REGISTER,
            ) { name ->
                ZentefenStore.signIn(name)
                authed = true
            }
        }
        return
    }

    // Without stored cookies there is no server session yet; open one before
    // the shell is shown.
    var sessionReady by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // An empty cookie export is taken to mean there is no session, so only then does the store
        // open one; sessionReady becomes true once this check, and any session call, returns.
        if (ApiClient.exportCookies().isEmpty()) {
            ZentefenStore.ensureServerSession()
        }
        sessionReady = true
    }
    if (!sessionReady) {
        ZentefenTheme(dark) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        return
    }

    // Placed after both early returns, so this refresh only starts once the user is signed in and
    // the session step has finished.
    LaunchedEffect(Unit) { ZentefenStore.refreshFromServer() }

    // One entry per level you've descended. Back pops; a tab revisited right
    // below the top pops back to it.
    // A library deep link starts stacked on home, so back goes home.
    val stack = remember {
        mutableStateListOf(IsoScreen.HOME).also {
            if (initialIntent == "library") it.add(IsoScreen.LIBRARY)
        }
    }
    // The project the editor and export screens work on; it is set by opening a project, finishing
    // processing, or adopting a new capture.
    val editorProject = remember { mutableStateOf<ZentefenProject?>(null) }
    // The capture currently being processed, and whether that attempt failed.
    val processProject = remember { mutableStateOf<ZentefenProject?>(null) }
    val processWillFail = remember { mutableStateOf(false) }
    // The server's own account of what went wrong, shown on the error screen.
    val processErrorMessage = remember { mutableStateOf("") }
    // Which intake path produced the pending capture, so a retry re-opens the
    // camera or returns to the picker.
    val retrySource = remember { mutableStateOf(CaptureSource.CAMERA) }
    // Export choices live here, not on the export screen, so a changed format or paper survives
    // leaving and re-entering export; they start as PDF on A3.
    val exportFormat = remember { mutableStateOf("PDF") }
    val exportPaper = remember { mutableStateOf("A3") }

    // The finished drawing, its filename and size, held for sharing.
    val exportBytes = remember { mutableStateOf(ByteArray(0)) }
    val exportName = remember { mutableStateOf("") }
    val exportSize = remember { mutableStateOf("") }

    // The file name the camera is writing to, parked until the result lands; empty when none.
    val pendingShot = remember { mutableStateOf("") }

    /** Register a freshly-captured shot as a project and hand it on. */
    fun adoptCapture(fileName: String) {
        val stamp = stampNow()
        // The count is read before the new project is added, so with 5 existing projects the name
        // gets number 6 and the tone is 5 % 4 + 1 = 2; tones cycle through 1 to 4.
        val count = projects.size
        val id = ZentefenStore.allocateId()
        val name = "\u067e\u0631\u0648\u0698\u0647\u200c\u06cc \u062a\u0627\u0632\u0647 " +
            digits((count + 1).toString())
        // The meta text keeps only the part of the stamp after the separator, trimmed, behind a
        // fixed prefix.
        val meta = "\u0627\u0645\u0631\u0648\u0632 \u00b7 " + stamp.substringAfter("\u00b7 ").trim()
        val tone = count % 4 + 1
        val project = ZentefenProject(id, name, stamp, meta, tone, true, false, fileName)
        ZentefenStore.addProject(project)
        // Both the processing and editor slots point at the new project, so the editor can open it
        // without another lookup.
        processProject.value = project
        editorProject.value = project
    }

    // The capture was taken — shrink the shot in place, then hand it to
    // processing.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved ->
        val fileName = pendingShot.value.ifEmpty { null }
        // Cleared before the result is checked, so a name from this launch is never reused by a
        // later one.
        pendingShot.value = ""
        if (!saved || fileName == null) return@rememberLauncherForActivityResult
        // retrySource is recorded before the file checks, so a retry from the error screen repeats
        // this intake path.
        retrySource.value = CaptureSource.CAMERA
        // "saved" is a bare promise — some devices report success with
        // nothing written. Without the file there is no photo.
        val shot = File(File(context.filesDir, "photos"), fileName)
        // A missing file is routed to the error screen with processWillFail set, the same as any
        // other intake failure.
        if (!shot.exists()) {
            processWillFail.value = true
            go(stack, IsoScreen.ERROR)
            return@rememberLauncherForActivityResult
        }
        // The shot is shrunk in place under the same name, so the file is looked up again
        // afterwards; if it is gone, the capture counts as failed.
        ZentefenStore.shrinkIntoPlace(shot)
        if (!File(File(context.filesDir, "photos"), fileName).exists()) {
            processWillFail.value = true
            go(stack, IsoScreen.ERROR)
            return@rememberLauncherForActivityResult
        }
        adoptCapture(fileName)
        processWillFail.value = false
        go(stack, IsoScreen.PROCESS)
    }

    // The Photo Picker needs no storage permission; the picked image is
    // copied into our own store.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            retrySource.value = CaptureSource.GALLERY
            // A null name from the import means the copy could not be made and sends the user to
            // the error screen; a cancelled pick, where uri is null, does nothing.
            val fileName = ZentefenStore.importUri(context, uri)
            if (fileName == null) {
                processWillFail.value = true
                go(stack, IsoScreen.ERROR)
                return@rememberLauncherForActivityResult
            }
            adoptCapture(fileName)
            processWillFail.value = false
            go(stack, IsoScreen.PROCESS)
        }
    }

    // A "new" deep link opens the picker once, the moment the shell is ready.
    var deepLinkNew by remember { mutableStateOf(initialIntent == "new") }
    // The flag is cleared before launching, so the picker opens at most once even if this effect
    // runs again.
    LaunchedEffect(Unit) {
        if (deepLinkNew) {
            deepLinkNew = false
            launchGallery(galleryLauncher)
        }
    }

    // System back pops the stack; at home it's left to the platform.
    BackHandler(stack.size > 1) { back(stack) }

    // Each screen gets the store's dark setting, both through the theme and, for most screens,
    // through a dark argument.
    ZentefenTheme(dark) {
        // One transition for the whole shell.
        AnimatedContent(
            targetState = stack.last(),
            transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(140)) },
            label = "nav",
        ) { target ->
            IsoAppContent(
                projects, context, cameraLauncher, galleryLauncher, dark, processWillFail, stack,
                pendingShot, editorProject, processProject, processErrorMessage, exportFormat,
                exportPaper, exportBytes, exportName, exportSize, authedState, retrySource,
            )(this, target)
        }
    }
}

// Index 0 always holds HOME: back only pops above size 1 and goTab only pops the top entry.

/** Push a destination, unless it is already on top. */
fun go(stack: SnapshotStateList<IsoScreen>, next: IsoScreen) {
    // Only the top entry is checked, so a screen can still appear more than once deeper in the
    // stack.
    if (stack.last() != next) stack.add(next)
}

/** Switch to a tab. */
fun goTab(stack: SnapshotStateList<IsoScreen>, next: IsoScreen) {
    if (stack.last() == next) return
    // Example: with [HOME, LIBRARY, PROFILE], goTab(LIBRARY) finds LIBRARY second from the top
    // and pops to [HOME, LIBRARY]; with [HOME], goTab(LIBRARY) pushes instead.
    if (stack.size > 1 && stack[stack.size - 2] == next) {
        stack.removeAt(stack.lastIndex) // revisiting an earlier tab pops to it
    } else {
        stack.add(next)
    }
}

/** Pop one level; the root is left to the platform. */
fun back(stack: SnapshotStateList<IsoScreen>) {
    if (stack.size > 1) stack.removeAt(stack.lastIndex)
}

/** Return to a screen as a tab does, so a screen with nothing to show is not revisited by back. */
fun isoAppGo(stack: SnapshotStateList<IsoScreen>, next: IsoScreen) = goTab(stack, next)

/** The editor was opened with no project: go home. */
suspend fun editorNoneEffect(stack: SnapshotStateList<IsoScreen>) = coroutineScope { IsoAppHomeAction(stack)(this) }

/** Export was opened with no project: go home. */
suspend fun exportNoneEffect(stack: SnapshotStateList<IsoScreen>) = coroutineScope { IsoAppHomeAction(stack)(this) }

/** Open the camera writing a shot to a new file of ours. */
fun launchCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    processWillFail: MutableState<Boolean>,
    stack: SnapshotStateList<IsoScreen>,
    pendingShot: MutableState<String>,
) {
    // newCaptureUri gives either a URI with its file name or null; the name is parked in
    // pendingShot before launching because the camera result reports only whether it saved.
    val (uri, fileName) = ZentefenStore.newCaptureUri(context) ?: run {
        // A capture we cannot create a target for is a failure, not a
        // silent no-op.
        processWillFail.value = true
        go(stack, IsoScreen.ERROR)
        return
    }
    pendingShot.value = fileName
    cameraLauncher.launch(uri)
}

/** Open the gallery picker, images only. */
fun launchGallery(galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    galleryLauncher.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
    )
}

/** Repeat the capture through the path that produced it. */
fun retryCapture(
    retrySource: MutableState<CaptureSource>,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    processWillFail: MutableState<Boolean>,
    stack: SnapshotStateList<IsoScreen>,
    pendingShot: MutableState<String>,
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // Retrying launches the picker or camera again without popping the error screen, so a
    // successful capture pushes PROCESS on top of it.
    when (retrySource.value) {
        CaptureSource.CAMERA -> launchCamera(context, cameraLauncher, processWillFail, stack, pendingShot)
        CaptureSource.GALLERY -> launchGallery(galleryLauncher)
    }
}
