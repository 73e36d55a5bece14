/*
 * Maps each IsoScreen value to the Compose screen that draws it and wires that screen's callbacks
 * to shared app state and the navigation stack. Callbacks store values in the MutableState holders
 * first, then pass the stack to go, goTab or back. Later screens read those same holders:
 * editorProject feeds the editor, export and sheet screens. The export fields filled by
 * ExportScreen feed SuccessScreen, and processErrorMessage feeds ErrorScreen.
 */
package com.zentefen.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zentefen.app.ui.components.NavDest
import com.zentefen.app.ui.screens.ContactScreen
import com.zentefen.app.ui.screens.CreditsScreen
import com.zentefen.app.ui.screens.EditorScreen
import com.zentefen.app.ui.screens.EmptyLibraryScreen
import com.zentefen.app.ui.screens.ErrorScreen
import com.zentefen.app.ui.screens.ExportScreen
import com.zentefen.app.ui.screens.GuideScreen
import com.zentefen.app.ui.screens.HomeScreen
import com.zentefen.app.ui.screens.LibraryScreen
import com.zentefen.app.ui.screens.ProcessScreen
import com.zentefen.app.ui.screens.ProfileScreen
import com.zentefen.app.ui.screens.SettingsScreen
import com.zentefen.app.ui.screens.SheetScreen
import com.zentefen.app.ui.screens.SuccessScreen

// Content shown for each screen of IsoApp's navigation stack; the app's
// state holders are passed in as constructor properties.
internal class IsoAppContent(
    private val projects: SnapshotStateList<ZentefenProject>,
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val dark: Boolean,
    private val processWillFail: MutableState<Boolean>,
    private val stack: SnapshotStateList<IsoScreen>,
    private val pendingShot: MutableState<String>,
    private val editorProject: MutableState<ZentefenProject?>,
    private val processProject: MutableState<ZentefenProject?>,
    private val processErrorMessage: MutableState<String>,
    private val exportFormat: MutableState<String>,
    private val exportPaper: MutableState<String>,
    private val exportBytes: MutableState<ByteArray>,
    private val exportName: MutableState<String>,
    private val exportSize: MutableState<String>,
    private val authed: MutableState<Boolean>,
    private val retrySource: MutableState<CaptureSource>,
) {
    /**
     * Being an operator, an instance is called like a function with the animation scope and the
     * screen to show; each call composes exactly one branch of the when below.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, s: IsoScreen) {
        when (s) {
            // ── خانه (+ استک ناوبری پایین) ─────────────────────────────
            IsoScreen.HOME -> HomeScreen(
                projects = projects,
                onCamera = { launchCamera(context, cameraLauncher, processWillFail, stack, pendingShot) },
                onGallery = { launchGallery(galleryLauncher) },
                onOpen = { name ->
                    projects.find { it.name == name }?.let {
                        // Looks up by name, so with duplicate names the first match opens;
                        // editorProject is set before navigating so the EDITOR branch finds a
                        // non-null project when it composes.
                        editorProject.value = it
                        go(stack, IsoScreen.EDITOR)
                    }
                },
                onDelete = { i -> ZentefenStore.deleteProject(i) },
                onGuide = { go(stack, IsoScreen.GUIDE) },
                onNav = { d ->
                    goTab(stack, when (d) {
                        // The profile button passes NavDest.PROFILE; NavDest.HOME falls back to HOME.
                        NavDest.LIBRARY -> IsoScreen.LIBRARY
                        NavDest.SETTINGS -> IsoScreen.SETTINGS
                        NavDest.PROFILE -> IsoScreen.PROFILE
                        else -> IsoScreen.HOME
                    })
                },
            )

            // ── انتظار پردازش ──────────────────────────────────────────
            IsoScreen.PROCESS -> {
                // onFail stores the message before navigating so ErrorScreen can read it; onDone
                // hands the editor processProject as the store now holds it (with its result) only
                // when it is non-null, otherwise the editor keeps whatever project was set before,
                // or takes its null path. Each exit takes PROCESS off the stack, so back never
                // uploads the photo again.
                ProcessScreen(
                    project = processProject.value,
                    willFail = processWillFail.value,
                    onClose = { stack.remove(IsoScreen.PROCESS); go(stack, IsoScreen.HOME) },
                    onFail = { msg ->
                        processErrorMessage.value = msg
                        stack.remove(IsoScreen.PROCESS)
                        go(stack, IsoScreen.ERROR)
                    },
                    onDone = {
                        processProject.value?.let { p -> editorProject.value = projects.find { it.id == p.id } ?: p }
                        stack.remove(IsoScreen.PROCESS)
                        go(stack, IsoScreen.EDITOR)
                    },
                )
            }

            // ── ادیتور ─────────────────────────────────────────────────
            IsoScreen.EDITOR -> {
                // Read once per composition; a null project never reaches EditorScreen.
                val ep = editorProject.value
                if (ep == null) {
                    // The distinct key with LaunchedEffect(Unit) starts editorNoneEffect once
                    // while this null state stays composed, not on every recomposition.
                    key("editor-none") {
                        LaunchedEffect(Unit) { editorNoneEffect(stack) }
                    }
                } else {
                    // Keying on the project id drops EditorScreen's remembered state when a
                    // different project opens, instead of reusing it for the new one.
                    key(ep.id) {
                        EditorScreen(
                            onBack = { back(stack) },
                            onExport = { go(stack, IsoScreen.EXPORT) },
                            onSheet = { go(stack, IsoScreen.SHEET) },
                            project = ep,
                        )
                    }
                }
            }

            // ── خروجی ──────────────────────────────────────────────────
            IsoScreen.EXPORT -> {
                // Same null handling as the editor branch, with its own key and effect.
                val ep = editorProject.value
                if (ep == null) {
                    key("export-none") {
                        LaunchedEffect(Unit) { exportNoneEffect(stack) }
                    }
                } else {
                    // onExport captures this composition's ep. Bytes are rendered first because
                    // the size text is derived from their length. All five export fields are
                    // written before SUCCESS, whose screen reads them.
                    ExportScreen(
                        onBack = { back(stack) },
                        onReady = { fmt, paper ->
                            exportFormat.value = fmt
                            exportPaper.value = paper
                            exportBytes.value = ExportWriter.render(ep.name, fmt, paper)
                            exportName.value = ExportWriter.fileNameFor(ep.name, fmt)
                            exportSize.value = ExportWriter.humanSize(exportBytes.value.size.toLong())
                            go(stack, IsoScreen.SUCCESS)
                        },
                    )
                }
            }

            IsoScreen.LIBRARY -> {
                // An empty project list swaps in EmptyLibraryScreen, whose nav maps SETTINGS to
                // SETTINGS and every other destination to HOME.
                if (projects.isEmpty()) {
                    EmptyLibraryScreen(
                        onCamera = { launchCamera(context, cameraLauncher, processWillFail, stack, pendingShot) },
                        onNav = { d -> goTab(stack, if (d == NavDest.SETTINGS) IsoScreen.SETTINGS else IsoScreen.HOME) },
                    )
                } else {
                    LibraryScreen(
                        projects = projects,
                        onCamera = { launchCamera(context, cameraLauncher, processWillFail, stack, pendingShot) },
                        onOpenProject = { name ->
                            projects.find { it.name == name }?.let {
                                // Same name lookup and ordering as on the home screen.
                                editorProject.value = it
                                go(stack, IsoScreen.EDITOR)
                            }
                        },
                        onDeleteProject = { i -> ZentefenStore.deleteProject(i) },
                        onNav = { d ->
                            goTab(stack, when (d) {
                                // Unlike the other tab screens, the fallback here is LIBRARY, so
                                // the current tab stays selected.
                                NavDest.SETTINGS -> IsoScreen.SETTINGS
                                NavDest.HOME -> IsoScreen.HOME
                                else -> IsoScreen.LIBRARY
                            })
                        },
                    )
                }
            }

            IsoScreen.SETTINGS -> {
                // dark is a fixed constructor value, so the switch shows a change only when a new
                // IsoAppContent is built with the updated value. Sign-out clears the store before
                // setting authed to false.
                SettingsScreen(
                    dark = dark,
                    onDarkChange = { ZentefenStore.switchDark(it) },
                    onNav = { d ->
                        goTab(stack, when (d) {
                            NavDest.LIBRARY -> IsoScreen.LIBRARY
                            NavDest.HOME -> IsoScreen.HOME
                            else -> IsoScreen.SETTINGS
                        })
                    },
                    onCredits = { go(stack, IsoScreen.CREDITS) },
                    onContact = { go(stack, IsoScreen.CONTACT) },
                    onSignOut = {
                        ZentefenStore.signOut()
                        authed.value = false
                    },
                    onBack = { back(stack) },
                )
            }

            IsoScreen.SHEET -> {
                // SheetScreen receives the possibly null project directly; there is no null guard
                // here as in the editor and export branches.
                val ep = editorProject.value
                SheetScreen(project = ep, onBack = { back(stack) })
            }

            IsoScreen.GUIDE -> {
                GuideScreen(onBack = { back(stack) })
            }

            // ── پروفایل ────────────────────────────────────────────────
            IsoScreen.PROFILE -> {
                // orEmpty passes an empty name when signedInName is null.
                ProfileScreen(
                    fallbackName = ZentefenStore.signedInName.orEmpty(),
                    onBack = { back(stack) },
                    onCredits = { go(stack, IsoScreen.CREDITS) },
                )
            }

            IsoScreen.CREDITS -> {
                CreditsScreen(onBack = { back(stack) })
            }

            IsoScreen.CONTACT -> {
                ContactScreen(onBack = { back(stack) })
            }

            // ── خطای پردازش ────────────────────────────────────────────
            IsoScreen.ERROR -> {
                // onHome passes the stack to back rather than going to HOME. onRetry hands
                // retryCapture both launchers and retrySource along with the capture state. An
                // intake failure (processWillFail) has no server message, so it shows the fallback.
                ErrorScreen(
                    message = processErrorMessage.value.takeUnless { processWillFail.value },
                    onBack = { back(stack) },
                    onRetry = {
                        retryCapture(retrySource, context, cameraLauncher, processWillFail, stack, pendingShot, galleryLauncher)
                    },
                    onPickOther = { launchGallery(galleryLauncher) },
                )
            }

            // ── بعد از تأیید خروجی ─────────────────────────────────────
            IsoScreen.SUCCESS -> {
                // Shows the format, paper, file name and size written by the EXPORT branch. onSave
                // and onShare return a fixed message when no bytes were rendered; otherwise they
                // return the result of the store or writer call.
                SuccessScreen(
                    formatName = exportFormat.value,
                    paperName = exportPaper.value,
                    fileName = exportName.value,
                    fileSize = exportSize.value,
                    onSave = {
                        if (exportBytes.value.isEmpty()) {
                            "فایلی ساخته نشده است."
                        } else {
                            // The project is marked exported only when one is set, and before
                            // saving, so the mark is applied even if the save that follows fails.
                            editorProject.value?.let { ZentefenStore.markExported(it.id) }
                            ExportWriter.save(context, exportName.value, exportFormat.value, exportBytes.value)
                        }
                    },
                    onShare = {
                        if (exportBytes.value.isEmpty()) {
                            "فایلی ساخته نشده است."
                        } else {
                            // Sharing uses the same empty-bytes guard as saving but does not mark
                            // the project exported.
                            ZentefenStore.share(context, exportName.value, exportBytes.value, exportFormat.value)
                        }
                    },
                    onNewCapture = { launchCamera(context, cameraLauncher, processWillFail, stack, pendingShot) },
                )
            }
        }
    }
}
