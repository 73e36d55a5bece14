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

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zentefen.app.api.ApiClient
import com.zentefen.app.ui.screens.AuthMode
import com.zentefen.app.ui.screens.AuthScreen
import com.zentefen.app.ui.screens.CaptureScreen
import com.zentefen.app.ui.screens.DoneScreen
import com.zentefen.app.ui.screens.EditorScreen
import com.zentefen.app.ui.screens.ErrorScreen
import com.zentefen.app.ui.screens.ExportScreen
import com.zentefen.app.ui.screens.HomeScreen
import com.zentefen.app.ui.screens.LibraryScreen
import com.zentefen.app.ui.screens.ProcessScreen
import com.zentefen.app.ui.screens.ProfileScreen
import com.zentefen.app.ui.theme.ZentefenTheme
import java.io.File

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
    initialIntent: String? = null,
) {
    val context = LocalContext.current
    // Wrapped in remember so attach runs once while this composable stays in the composition, not
    // on every recomposition.
    remember { ZentefenStore.attach(context) }
    val projects = ZentefenStore.projects
    val dark = ZentefenStore.dark

    // Nothing else is shown until someone is signed in.
    var authed by remember { mutableStateOf(ZentefenStore.signedInName != null) }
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
    // Index 0 always holds HOME: back only pops above size 1, goTab only pops the top entry, and
    // the done screen removes from index 1 upward.
    val screen = stack.last()

    /** Push a destination, unless it is already on top. */
    fun go(next: IsoScreen) {
        // Only the top entry is checked, so a screen can still appear more than once deeper in the
        // stack.
        if (stack.last() != next) stack.add(next)
    }

    /** Switch to a tab. */
    fun goTab(next: IsoScreen) {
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
    fun back() {
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
    }

    // The project the editor and export screens work on; it is set by opening a project, finishing
    // processing, or adopting a new capture.
    var editorProject by remember { mutableStateOf<ZentefenProject?>(null) }
    // The capture currently being processed, and whether that attempt failed.
    var processProject by remember { mutableStateOf<ZentefenProject?>(null) }
    var processWillFail by remember { mutableStateOf(false) }
    // The server's own account of what went wrong, shown on the error screen.
    var processErrorMessage by remember { mutableStateOf<String?>(null) }
    // Which intake path produced the pending capture, so a retry re-opens the
    // camera or returns to the picker.
    var retrySource by remember { mutableStateOf(CaptureSource.CAMERA) }
    // Export choices live here, not on the export screen, so a changed format or paper survives
    // leaving and re-entering export; they start as PDF on A3.
    var exportFormat by remember { mutableStateOf("PDF") }
    var exportPaper by remember { mutableStateOf("A3") }

    // The finished drawing, its filename and size, held for sharing.
    var exportBytes by remember { mutableStateOf(ByteArray(0)) }
    var exportName by remember { mutableStateOf("") }
    var exportSize by remember { mutableStateOf("") }

    // The file name the camera is writing to, parked until the result lands.
    var pendingShot by remember { mutableStateOf<String?>(null) }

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
        processProject = project
        editorProject = project
    }

    // The capture was taken — shrink the shot in place, then hand it to
    // processing.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved ->
        val fileName = pendingShot
        // Cleared before the result is checked, so a name from this launch is never reused by a
        // later one.
        pendingShot = null
        if (!saved || fileName == null) return@rememberLauncherForActivityResult
        // "saved" is a bare promise — some devices report success with
        // nothing written. Without the file there is no photo.
        val shot = File(File(context.filesDir, "photos"), fileName)
        // A missing file is routed to the error screen with processWillFail set, the same as any
        // other intake failure.
        if (!shot.exists()) {
            processWillFail = true
            go(IsoScreen.ERROR)
            return@rememberLauncherForActivityResult
        }
        // The shot is shrunk in place under the same name, so the file is looked up again
        // afterwards; if it is gone, the capture counts as failed.
        ZentefenStore.shrinkIntoPlace(shot)
        if (!File(File(context.filesDir, "photos"), fileName).exists()) {
            processWillFail = true
            go(IsoScreen.ERROR)
            return@rememberLauncherForActivityResult
        }
        // retrySource is recorded only on success, so a retry from the error screen uses the last
        // intake path that worked.
        adoptCapture(fileName)
        retrySource = CaptureSource.CAMERA
        processWillFail = false
        go(IsoScreen.PROCESS)
    }

    /** Open the camera writing a shot to a new file of ours. */
    fun launchCamera() {
        // newCaptureUri gives either a URI with its file name or null; the name is parked in
        // pendingShot before launching because the camera result reports only whether it saved.
        val (uri, fileName) = ZentefenStore.newCaptureUri(context) ?: run {
            // A capture we cannot create a target for is a failure, not a
            // silent no-op.
            processWillFail = true
            go(IsoScreen.ERROR)
            return
        }
        pendingShot = fileName
        cameraLauncher.launch(uri)
    }

    // The Photo Picker needs no storage permission; the picked image is
    // copied into our own store.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // A null name from the import means the copy could not be made and sends the user to
            // the error screen; a cancelled pick, where uri is null, does nothing.
            val fileName = ZentefenStore.importUri(context, uri)
            if (fileName == null) {
                processWillFail = true
                go(IsoScreen.ERROR)
                return@rememberLauncherForActivityResult
            }
            adoptCapture(fileName)
            retrySource = CaptureSource.GALLERY
            processWillFail = false
            go(IsoScreen.PROCESS)
        }
    }

    /** Open the gallery picker, images only. */
    fun launchGallery() {
        galleryLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }

    /** Repeat the capture through the path that produced it. */
    fun retryCapture() {
        // Retrying launches the picker or camera again without popping the error screen, so a
        // successful capture pushes PROCESS on top of it.
        when (retrySource) {
            CaptureSource.CAMERA -> launchCamera()
            CaptureSource.GALLERY -> launchGallery()
        }
    }

    // A "new" deep link opens the picker once, the moment the shell is ready.
    var deepLinkNew by remember { mutableStateOf(initialIntent == "new") }
    // The flag is cleared before launching, so the picker opens at most once even if this effect
    // runs again.
    LaunchedEffect(Unit) {
        if (deepLinkNew) {
            deepLinkNew = false
            launchGallery()
        }
    }

    // System back pops the stack; at home it's left to the platform.
    BackHandler(stack.size > 1) { back() }

    // Each screen gets the store's dark setting, both through the theme and, for most screens,
    // through a dark argument.
    ZentefenTheme(dark) {
        // One transition for the whole shell.
        AnimatedContent(
            targetState = screen,
            transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(140)) },
            label = "nav",
        ) { target ->
            when (target) {
                IsoScreen.HOME -> HomeScreen(
                    projects = projects,
                    dark = dark,
                    onNew = { go(IsoScreen.CAPTURE) },
                    onOpenProject = { project ->
                        editorProject = project
                        go(IsoScreen.EDITOR)
                    },
                    onOpenLibrary = { goTab(IsoScreen.LIBRARY) },
                    onOpenProfile = { goTab(IsoScreen.PROFILE) },
                )
                IsoScreen.LIBRARY -> LibraryScreen(
                    projects = projects,
                    dark = dark,
                    onOpenProject = { project ->
                        editorProject = project
                        go(IsoScreen.EDITOR)
                    },
                    onNew = { go(IsoScreen.CAPTURE) },
                    onOpenHome = { goTab(IsoScreen.HOME) },
                    onOpenProfile = { goTab(IsoScreen.PROFILE) },
                )
                IsoScreen.CAPTURE -> CaptureScreen(
                    dark = dark,
                    onBack = ::back,
                    onCapture = ::launchCamera,
                    onGallery = ::launchGallery,
                )
                // processWillFail carries intake failure into the processing screen, and server
                // failures come back through onFail with a message.
                IsoScreen.PROCESS -> ProcessScreen(
                    dark = dark,
                    willFail = processWillFail,
                    projects = projects,
                    project = processProject,
                    onBack = ::back,
                    onDone = { project ->
                        if (project != null) {
                            editorProject = project
                            go(IsoScreen.EDITOR)
                        } else {
                            // When processing finishes with no project, it pops back to the
                            // previous screen instead of opening the editor.
                            back()
                        }
                    },
                    onFail = { message ->
                        processErrorMessage = message
                        go(IsoScreen.ERROR)
                    },
                )
                // The message is cleared on both exits so a later error from another path does not
                // show stale text.
                IsoScreen.ERROR -> ErrorScreen(
                    message = processErrorMessage,
                    onBack = {
                        processErrorMessage = null
                        back()
                    },
                    onRetry = {
                        processErrorMessage = null
                        retryCapture()
                    },
                )
                IsoScreen.EDITOR -> EditorScreen(
                    project = editorProject,
                    dark = dark,
                    onBack = ::back,
                    onExport = { go(IsoScreen.EXPORT) },
                )
                // The export callback stores the file name, bytes and size text here so the done
                // screen can show them and share the same bytes later.
                IsoScreen.EXPORT -> ExportScreen(
                    project = editorProject,
                    format = exportFormat,
                    paper = exportPaper,
                    onFormatChange = { exportFormat = it },
                    onPaperChange = { exportPaper = it },
                    onBack = ::back,
                    onExported = { fileName, bytes, size ->
                        exportName = fileName
                        exportBytes = bytes
                        exportSize = size
                        go(IsoScreen.DONE)
                    },
                )
                IsoScreen.DONE -> DoneScreen(
                    dark = dark,
                    format = exportFormat,
                    fileName = exportName,
                    size = exportSize,
                    onHome = {
                        // Collapse the whole export stack back to home.
                        stack.removeRange(1, stack.size)
                    },
                    onShare = {
                        shareExport(context, exportBytes, exportName, exportFormat)
                    },
                )
                // Setting authed to false makes the next composition return at the sign-in gate
                // and show the auth screen.
                IsoScreen.PROFILE -> ProfileScreen(
                    dark = dark,
                    onOpenHome = { goTab(IsoScreen.HOME) },
                    onOpenLibrary = { goTab(IsoScreen.LIBRARY) },
                    onSignedOut = { authed = false },
                )
            }
        }
    }
}
