/*
 * Keeps the app's projects, display settings, account entries and session cookie in one private
 * SharedPreferences file, and mirrors the project list into Compose snapshot state. attach must
 * run first: until it sets prefs, every prefs write is a silent no-op through the safe calls, and
 * refreshFromServer returns at once. Each project edit replaces a row in the snapshot list and
 * then rewrites the whole encoded list plus nextId through saveProjects. refreshFromServer maps
 * the server listing to negative-id rows and merges them ahead of local rows. The photo and share
 * helpers write under the app's files directory and hand out FileProvider Uris.
 */
package com.zentefen.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.zentefen.app.api.ApiClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * A process-wide project store backed by [SharedPreferences].
 *
 * The project list is exposed as a snapshot state list so Compose
 * recomposes on change, and is persisted as a single delimited string
 * in the `projects` pref entry. [nextId] is tracked alongside it.
 *
 * Rows fetched from the server carry the negated server id so they never
 * collide with locally allocated positive ids; on merge the local name,
 * final flag and photo of a matching row are kept.
 */
object ZentefenStore {

    private const val PREFS = "zentefen_store"
    private const val K_PROJECTS = "projects"
    private const val K_NEXT_ID = "next_id"
    private const val K_DARK = "dark"
    private const val K_NUMERALS = "pref_numerals"
    private const val K_GRID = "pref_grid"
    private const val K_LINE_WEIGHT = "pref_line_weight"
    private const val K_SESSION_COOKIE = "session_cookie"

    // Account entries: phone and display name; a password is only found where an earlier version
    // stored it, and the next sign-in removes it.
    private const val K_AUTH_PHONE = "auth_phone"
    private const val K_AUTH_NAME = "auth_name"
    private const val K_AUTH_PWD_RAW = "auth_password"
    private const val K_AUTH_PWD_HASH = "auth_password_hash"

    /**
     * FIELD and ROW are the control characters used as separators by encodeProjects and
     * decodeProjects, so no stored name, stamp or file name may contain either one, or its row
     * would split wrongly on decode.
     */
    private const val FIELD = "\u001E"
    private const val ROW = "\u001F"
    /**
     * 7 × 24 × 3,600,000 = 604,800,000 ms. mapServerProjects uses it to set thisWeek.
     */
    private const val SEVEN_DAYS_MS = 7L * 24 * 3_600_000L

    /**
     * Null until attach runs. Every read and write goes through safe calls, so before attach,
     * reads yield defaults and writes are dropped.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Next positive id for allocateId. It is persisted only when saveProjects runs.
     */
    private var nextId = 1
    /**
     * Set by attach to filesDir/photos. Photo and result names stored on projects are plain file
     * names resolved against it.
     */
    var photoDir: File? = null

    /**
     * Volatile so a write from one thread is visible to ensureServerSession when it runs on
     * another.
     */
    @Volatile
    var signedInName: String? = null
        private set

    var dark by mutableStateOf(false)
        private set

    val projects = mutableStateListOf<ZentefenProject>()

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope. Here it only runs the
     * fire-and-forget logout in signOut.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Besides driving the UI, Syncing doubles as the re-entry guard in refreshFromServer.
     */
    var syncState by mutableStateOf(SyncState.Idle)
        private set

    enum class SyncState { Idle, Syncing, Synced, Failed }

    // ── Session ────────────────────────────────────────────────────────

    fun refreshSession(@Suppress("UNUSED_PARAMETER") app: Context) {
        // Signed in only when a phone is stored.
        signedInName = if (prefs?.getString(K_AUTH_PHONE, null) != null) {
            // A stored phone with no stored name still leaves signedInName null.
            prefs?.getString(K_AUTH_NAME, null)
        } else {
            null
        }
        // Remove the stored password digest entry.
        prefs?.edit()?.remove(K_AUTH_PWD_HASH)?.apply()
    }

    /**
     * Sets only the in-memory name and persists nothing. After a restart, refreshSession decides
     * again from the stored phone.
     */
    fun signIn(displayName: String) {
        signedInName = displayName
    }

    /**
     * Clears the in-memory name and every account and cookie entry at once. The server logout is
     * launched without waiting, and its result is ignored.
     */
    fun signOut() {
        signedInName = null
        prefs?.edit()
            ?.remove(K_AUTH_PHONE)
            ?.remove(K_AUTH_NAME)
            ?.remove(K_AUTH_PWD_HASH)
            ?.remove(K_AUTH_PWD_RAW)
            ?.remove(K_SESSION_COOKIE)
            ?.apply()
        scope.launch { ApiClient.logout() }
    }

    /**
     * Returns false before attach, because prefs is still null.
     */
    fun hasAccount(@Suppress("UNUSED_PARAMETER") app: Context): Boolean =
        prefs?.contains(K_AUTH_PHONE) == true

    /**
     * Re-establish a server session when the signed-in marker exists. If the
     * stored cookies are not authenticated, logs in again with the stored
     * phone and a password that an earlier version stored. Returns true if
     * the session is authenticated.
     */
    suspend fun ensureServerSession(): Boolean {
        if (signedInName == null) return false
        // Without any cookies the me() check is skipped and the code goes straight to a fresh
        // login.
        if (ApiClient.exportCookies().isNotEmpty()) {
            if (ApiClient.me().status == "authenticated") return true
        }
        // A missing phone or password ends with false instead of attempting a login.
        val phone = prefs?.getString(K_AUTH_PHONE, null) ?: return false
        val raw = prefs?.getString(K_AUTH_PWD_RAW, null) ?: return false
        return ApiClient.login(phone, raw).ok
    }

    fun attach(context: Context) {
        // Only the first call does work, so later calls with another context change nothing.
        if (prefs != null) return
        val app = context.applicationContext
        val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        photoDir = File(app.filesDir, "photos").apply { mkdirs() }
        dark = p.getBoolean(K_DARK, false)
        ZentefenPrefs.numeralsOn = p.getBoolean(K_NUMERALS, true)
        ZentefenPrefs.gridOn = p.getBoolean(K_GRID, true)
        // Defaults when nothing is stored: numerals and grid on, line weight 1.5.
        ZentefenPrefs.lineWeight = p.getFloat(K_LINE_WEIGHT, 1.5f)
        // restore the signed-in name from the stored account entries
        refreshSession(app)
        // restore the persisted session cookie and keep it up to date
        ApiClient.importCookies(p.getString(K_SESSION_COOKIE, null))
        // Every cookie change is written back. An empty string is stored as null, so the next
        // attach imports null.
        ApiClient.onCookiesChanged = { raw ->
            p.edit().putString(K_SESSION_COOKIE, raw.ifEmpty { null }).apply()
        }
        val raw = p.getString(K_PROJECTS, null)
        if (raw != null) {
            projects.clear()
            projects.addAll(decodeProjects(raw))
            // If K_NEXT_ID is absent, the next id is one above the highest stored id: stored ids 3
            // and 7 give 8.
            nextId = p.getInt(K_NEXT_ID, (projects.maxOfOrNull { it.id } ?: 0) + 1)
        } else {
            // With no stored list, the store starts empty at id 1.
            projects.clear()
            nextId = 1
        }
    }

    fun switchDark(value: Boolean) {
        dark = value
        prefs?.edit()?.putBoolean(K_DARK, value)?.apply()
    }

    fun savePrefs() {
        prefs?.edit()
            ?.putBoolean(K_NUMERALS, ZentefenPrefs.numeralsOn)
            ?.putBoolean(K_GRID, ZentefenPrefs.gridOn)
            ?.putFloat(K_LINE_WEIGHT, ZentefenPrefs.lineWeight)
            ?.apply()
    }

    /**
     * New projects go to the top. nextId is raised past the given id so allocateId never reissues
     * it: with nextId 4, adding id 9 makes it 10.
     */
    fun addProject(p: ZentefenProject) {
        projects.add(0, p)
        nextId = maxOf(nextId, p.id + 1)
        saveProjects()
    }

    fun deleteProject(id: Int) {
        // The row is captured before removal so its photo name is still known afterwards.
        // removeAll drops every row with that id.
        val removed = projects.firstOrNull { it.id == id }
        projects.removeAll { it.id == id }
        // Drop the on-device photo too — the project's photo copy must not
        // outlive the project itself.
        removed?.photo?.let { runCatching { File(photoDir, it).delete() } }
        saveProjects()
    }

    fun renameProject(id: Int, name: String) {
        val index = projects.indexOfFirst { it.id == id }
        if (index < 0) return
        // Replacing the element with a copy, rather than mutating it, is what lets the snapshot
        // list notice the change. An unknown id returns without saving.
        projects[index] = projects[index].copy(name = name)
        saveProjects()
    }

    /** Marks a project as final. */
    fun markExported(id: Int) {
        val index = projects.indexOfFirst { it.id == id }
        // Returns early for an unknown id or an already final project, so prefs are rewritten only
        // on a real change.
        if (index < 0 || projects[index].isFinal) return
        projects[index] = projects[index].copy(isFinal = true)
        saveProjects()
    }

    /**
     * Returns the current value, then increments: with nextId 5 it returns 5 and leaves 6. The new
     * value is stored only on the next saveProjects.
     */
    fun allocateId(): Int = nextId++

    private fun saveProjects() {
        // Rewrites the whole encoded list on every change. apply() commits to memory at once and
        // writes to disk in the background.
        prefs?.edit()
            ?.putString(K_PROJECTS, encodeProjects(projects))
            ?.putInt(K_NEXT_ID, nextId)
            ?.apply()
    }

    // ── Server sync ────────────────────────────────────────────────────

    /**
     * Pulls this user's projects from the server and merges them into the
     * local list. Failures are reported through [syncState].
     */
    suspend fun refreshFromServer() {
        if (prefs == null) return
        // A second call while a sync is running returns without touching state.
        if (syncState == SyncState.Syncing) return
        syncState = SyncState.Syncing
        try {
            val result = ApiClient.listProjects()
            when {
                // An unauthorized reply resets to Idle instead of Failed, so being signed out is
                // not reported as a sync error.
                result.status == "unauthorized" -> syncState = SyncState.Idle
                !result.ok -> syncState = SyncState.Failed
                else -> {
                    val arr = result.json?.optJSONArray("projects")
                    // A successful reply without a projects array still counts as a failure, and
                    // the local list stays untouched.
                    if (arr == null) {
                        syncState = SyncState.Failed
                    } else {
                        val fresh = mapServerProjects(arr)
                        mergeServerRows(fresh)
                        syncState = SyncState.Synced
                    }
                }
            }
        } catch (_: Exception) {
            // Any exception from the request or the merge ends in Failed, so the state never stays
            // at Syncing.
            syncState = SyncState.Failed
        }
    }

    private fun mapServerProjects(arr: JSONArray): List<ZentefenProject> {
        val out = ArrayList<ZentefenProject>()
        val now = System.currentTimeMillis()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val sid = o.optInt("id")
            // A missing or non-positive id (optInt yields 0) skips the row, which keeps every
            // mirrored id negative.
            if (sid <= 0) continue
            // An unparsable created_at gives null. The stamp then shows the raw string, recent
            // copies the stamp, and thisWeek is false.
            val created = runCatching {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(
                    o.optString("created_at")
                )
            }.getOrNull()
            val stamp = created?.let { cardStamp(it) } ?: o.optString("created_at")
            val recent = created?.let { recentLine(it, now) } ?: stamp
            // spec cycles through 1..4 by server id: ids 1, 4, 5 and 10 give 1, 4, 1 and 2.
            out.add(
                ZentefenProject(
                    // negative ids never collide with local allocateId() values
                    id = -sid,
                    name = o.optString("client_name").ifBlank {
                        // Name fallback order: client_name, then file_no, then a fixed literal
                        // when both are blank.
                        o.optString("file_no").ifBlank { "\u0628\u062F\u0648\u0646 \u0646\u0627\u0645" }
                    },
                    stamp = stamp,
                    recent = recent,
                    spec = ((sid - 1) % 4) + 1,
                    thisWeek = created != null && (now - created.time) <= SEVEN_DAYS_MS,
                    isFinal = false,
                    photo = null
                )
            )
        }
        return out
    }

    /**
     * Replaces only server-mirrored rows (id < 0) with [fresh], then
     * re-applies the user's local name, isFinal, photo and result image by id so none
     * of them is overwritten by the server listing.
     */
    private fun mergeServerRows(fresh: List<ZentefenProject>) {
        // Keeps the server's order and fields, but copies the local name, final flag, photo and
        // result image from any row with the same negative id.
        val byId = fresh.map { f ->
            projects.firstOrNull { it.id == f.id }?.let {
                f.copy(name = it.name, isFinal = it.isFinal, photo = it.photo, resultImage = it.resultImage)
            } ?: f
        }
        // local-only rows (positive ids not mirroring the server) are kept
        projects.removeAll { it.id < 0 }
        // Server rows go to the front in server order, followed by the kept local rows.
        projects.addAll(0, byId)
        saveProjects()
    }

    /**
     * Day, upper-cased month abbreviation and time, for example "05 MAR · 14:30".
     */
    private fun cardStamp(d: Date): String =
        SimpleDateFormat("dd MMM \u00B7 HH:mm", Locale.US).format(d).uppercase(Locale.US)

    /**
     * Compares calendar-day strings in the device's default time zone. A row from today or from
     * the day 24 hours back gets a fixed prefix plus HH:mm; anything older gets the full card
     * stamp.
     */
    private fun recentLine(created: Date, now: Long): String {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        val d = day.format(created)
        val hm = SimpleDateFormat("HH:mm", Locale.US).format(created)
        return when (d) {
            day.format(Date(now)) -> "\u0627\u0645\u0631\u0648\u0632 \u00B7 $hm"
            day.format(Date(now - 24 * 3_600_000L)) -> "\u062F\u06CC\u0631\u0648\u0632 \u00B7 $hm"
            else -> cardStamp(created)
        }
    }

    // ── Photos ────────────────────────────────────────────────────────

    fun newCaptureUri(context: Context): Pair<Uri, String>? {
        // No file is created here. The camera writes to the Uri, and the returned name is what the
        // caller stores as the project's photo. The authority must match the app's FileProvider
        // declaration.
        val dir = photoDir ?: return null
        // Names come from the current millisecond, so two captures in the same millisecond would
        // share one file.
        val name = "shot_%d.jpg".format(System.currentTimeMillis())
        val file = File(dir, name)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return uri to name
    }

    /** Copies a gallery/picked image into the app's private photo directory. */
    fun importUri(context: Context, uri: Uri): String? {
        val dir = photoDir ?: return null
        val name = "pick_%d.jpg".format(System.currentTimeMillis())
        val dest = File(dir, name)
        return try {
            // If the resolver returns no stream, the method returns null before dest is ever
            // opened, so no file is left behind.
            context.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { input.copyTo(it) }
            } ?: return null
            // Shrinks and orients the copy in place before its name is returned.
            shrinkIntoPlace(dest)
            name
        } catch (_: Exception) {
            // Removes a partial copy after a failed read or write.
            runCatching { dest.delete() }
            null
        }
    }

    /**
     * Decodes [file], downscales it to [maxEdge] on the long side and applies
     * the EXIF rotation, writing the result back into [file] in place.
     */
    fun shrinkIntoPlace(file: File, maxEdge: Int = 2048) {
        // An undecodable file is left exactly as it was.
        val src = BitmapFactory.decodeFile(file.absolutePath) ?: return
        val rotation = readRotation(file)
        val edge = maxOf(src.width, src.height)
        // Scale example: a 4000×3000 image with maxEdge 2048 gets s = 0.512 and becomes 2048×1536.
        val needsScale = edge > maxEdge
        val needsOrient = rotation != 0f
        if (!needsScale && !needsOrient) {
            src.recycle()
            return
        }
        val matrix = Matrix().apply {
            if (needsScale) {
                val s = maxEdge.toFloat() / edge
                postScale(s, s)
            }
            // postRotate runs after postScale, so rotation applies to the already scaled image.
            if (needsOrient) postRotate(rotation)
        }
        // createBitmap may return src itself, which is why the identity check comes before
        // recycling.
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        // Overwrites the original at JPEG quality 90. compress writes no EXIF orientation, so the
        // rotation is not applied a second time when the file is viewed.
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (out !== src) src.recycle()
        out.recycle()
    }

    private fun readRotation(file: File): Float =
        try {
            val exif = ExifInterface(file.absolutePath)
            // Only the three plain rotations are handled. Mirrored or transposed orientations map
            // to 0.
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (_: Exception) {
            // Unreadable EXIF data counts as no rotation.
            0f
        }

    fun photoFile(project: ZentefenProject): File? {
        val n = project.photo ?: return null
        // Returns null both when no name is stored and when the file has been removed from disk.
        return File(photoDir, n).takeIf { it.exists() }
    }

    fun resultFile(project: ZentefenProject): File? {
        val n = project.resultImage ?: return null
        return File(photoDir, n).takeIf { it.exists() }
    }

    /**
     * Stores a saved result file name on the project and marks it final.
     * No-op for an unknown id.
     */
    fun updateProjectResult(projectId: Int, resultFileName: String) {
        val index = projects.indexOfFirst { it.id == projectId }
        if (index < 0) return
        // Sets the result name and the final flag in one copy, so the project shows as final once
        // a result exists.
        projects[index] = projects[index].copy(
            isFinal = true,
            resultImage = resultFileName
        )
        saveProjects()
    }

    /** Message of the last failed export. */
    var lastShareError: String? = null
        /**
         * Set only when toShareableFile fails. A later success does not reset it.
         */
        private set

    /** Writes bytes to a file the FileProvider can serve and hands back a shareable Uri. */
    fun toShareableFile(context: Context, fileName: String, bytes: ByteArray): Uri? {
        return try {
            // Exports go to their own directory, and an existing file with the same name is
            // overwritten.
            val dir = File(context.filesDir, "exports").apply { mkdirs() }
            val dest = File(dir, fileName)
            dest.outputStream().use { it.write(bytes) }
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", dest)
        } catch (e: Throwable) {
            lastShareError = e.message
            null
        }
    }

    /** Opens the system share sheet for [bytes]; returns a status message. */
    fun share(context: Context, fileName: String, bytes: ByteArray, format: String): String {
        // On failure the message includes the stored error text if there is one, and a generic
        // text otherwise.
        val uri = toShareableFile(context, fileName, bytes)
            ?: return lastShareError?.let { "\u0641\u0627\u06CC\u0644 \u0633\u0627\u062E\u062A\u0647 \u0646\u0634\u062F \u00B7 $it" }
                ?: "\u0641\u0627\u06CC\u0644 \u0628\u0631\u0627\u06CC \u0627\u0634\u062A\u0631\u0627\u06A9\u200C\u06AF\u0630\u0627\u0631\u06CC \u0633\u0627\u062E\u062A\u0647 \u0646\u0634\u062F."
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeFor(format)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, fileName)
            // Without this read grant, the receiving app could not open the content Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-activity context.
        val chooser = Intent.createChooser(send, "\u0627\u0634\u062A\u0631\u0627\u06A9\u200C\u06AF\u0630\u0627\u0631\u06CC $fileName").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            // If no activity can handle the chooser, the exception turns into a fixed message
            // instead of a crash.
            context.startActivity(chooser)
            "\u067E\u0646\u062C\u0631\u0647\u200C\u06CC \u0627\u0634\u062A\u0631\u0627\u06A9\u200C\u06AF\u0630\u0627\u0631\u06CC \u0628\u0627\u0632 \u0634\u062F."
        } catch (_: Exception) {
            "\u0628\u0631\u0646\u0627\u0645\u0647\u200C\u0627\u06CC \u0628\u0631\u0627\u06CC \u0627\u0634\u062A\u0631\u0627\u06A9\u200C\u06AF\u0630\u0627\u0631\u06CC \u067E\u06CC\u062F\u0627 \u0646\u0634\u062F."
        }
    }

    /**
     * Any unrecognised format name is sent as a PDF.
     */
    fun mimeFor(format: String): String = when (format) {
        "PDF" -> "application/pdf"
        "PNG" -> "image/png"
        "SVG" -> "image/svg+xml"
        else -> "application/pdf"
    }

    // The on-device list is stored as a compact, dependency-free string:
    // one ROW-separated row per project, nine FIELD-separated fields each
    // (id, name, stamp, recent, spec id, thisWeek flag, isFinal flag,
    // photo file, result image file).
    private fun encodeProjects(list: List<ZentefenProject>): String =
        list.joinToString(ROW) { p ->
            listOf(
                p.id.toString(),
                p.name,
                p.stamp,
                p.recent,
                p.spec.toString(),
                if (p.thisWeek) "1" else "0",
                if (p.isFinal) "1" else "0",
                p.photo ?: "",
                p.resultImage ?: ""
            ).joinToString(FIELD)
        }

    /**
     * Rows with fewer than 7 fields are dropped. Rows with 7 or 8 fields load with the missing
     * photo or result left null. A non-numeric id or spec drops the row through runCatching.
     */
    private fun decodeProjects(raw: String): List<ZentefenProject> {
        // A blank string yields an empty list, whereas an absent entry is handled by attach
        // itself.
        if (raw.isBlank()) return emptyList()
        return raw.split(ROW).mapNotNull { row ->
            val f = row.split(FIELD)
            if (f.size < 7) return@mapNotNull null
            runCatching {
                ZentefenProject(
                    id = f[0].toInt(),
                    name = f[1],
                    stamp = f[2],
                    recent = f[3],
                    spec = f[4].toInt(),
                    thisWeek = f[5] == "1",
                    isFinal = f[6] == "1",
                    photo = f.getOrNull(7)?.takeIf { it.isNotBlank() },
                    resultImage = f.getOrNull(8)?.takeIf { it.isNotBlank() }
                )
            }.getOrNull()
        }
    }
}
