/*
 * Sends JSON and multipart requests to the app's HTTP API and downloads files, all on the IO
 * dispatcher. request walks the host list and hands each attempt to requestOn, which attaches the
 * shared cookie list and CSRF token, reads the body as JSON and turns it into a Result.
 * convertSketch does the same for a hand-built multipart upload. Every API response passes through
 * storeCookies, which rewrites the cookie list and re-derives csrfToken from the zentefen_csrf
 * cookie, so the next header reflects what the server last set. Network and parse failures never
 * throw; they become Result values or false.
 */
package com.zentefen.app.api

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Small client for the app's HTTP API. Keeps a cookie jar and a CSRF token
 * that is sent back as the X-CSRF-Token header.
 *
 * The Result carries the server's `status` string, its `message` and the
 * parsed JSON response.
 */
object ApiClient {

    /**
     * Only one host is listed, so the loop in request runs a single attempt.
     */
    private val HOSTS = listOf(
        "https://app.sketchstudio.example",
    )

    /**
     * ok is true only for a 2xx code whose status is "success" or in OK_STATUSES; status is ""
     * when the body is not JSON or has no status field, while data still holds any parsed body.
     */
    data class Result(
        val ok: Boolean,
        val status: String,
        val message: String?,
        val data: JSONObject?,
    )

    /**
     * Written by both primeCsrf and storeCookies; while null, a CSRF request first primes a new
     * token.
     */
    private var csrfToken: String? = null
    /**
     * Each entry is one name=value pair, except the primed entry, which holds two; every read and
     * write is wrapped in synchronized(cookies).
     */
    private val cookies = mutableListOf<String>()

    suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        withCsrf: Boolean,
    ): Result = withContext(Dispatchers.IO) {
        // Keeps the last failed attempt so its message is returned when all hosts fail; the
        // fallback Result below is reached only if HOSTS is empty.
        var lastErr: Result? = null
        // Try each host in turn; only a network error moves on to the next one.
        for (host in HOSTS) {
            val r = requestOn(host, method, path, body, withCsrf)
            if (r.status != "network_error") return@withContext r
            lastErr = r
        }
        lastErr ?: Result(false, "network_error",
            "ارتباط برقرار نشد. اتصال اینترنت را بررسی کنید.", null)
    }

    private suspend fun requestOn(
        host: String,
        method: String,
        path: String,
        body: JSONObject?,
        withCsrf: Boolean,
    ): Result = withContext(Dispatchers.IO) {
        // Priming happens only while no token is known; after that the token comes from
        // storeCookies or stays as primed.
        if (withCsrf && csrfToken == null) primeCsrf()
        var conn: HttpURLConnection? = null
        try {
            val url = URL(host + path)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 30_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                if (body != null) setRequestProperty("Content-Type", "application/json")
                applyCookies(this)
                if (withCsrf && csrfToken != null) {
                    setRequestProperty("X-CSRF-Token", csrfToken)
                }
                if (body != null) {
                    doOutput = true
                    outputStream.use { os ->
                        os.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                }
            }
            val code = conn.responseCode
            storeCookies(conn)
            // A 4xx or 5xx body is read through errorStream, so the server's status and message
            // still reach the caller; a null stream gives empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() }
            } ?: ""
            // Non-JSON text such as an HTML error page yields parsed null, status "" and ok false.
            val parsed = try { JSONObject(text) } catch (_: Exception) { null }
            val status = parsed?.optString("status").orEmpty()
            // For example, code 200 with status "logged_in" gives ok true, while code 200 with
            // status "error" gives ok false but keeps the message and data.
            Result(
                ok = code in 200..299 && (status in OK_STATUSES || status == "success"),
                status = status,
                message = parsed?.optString("message"),
                data = parsed,
            )
        } catch (e: Exception) {
            // Any exception, from a malformed URL to a timeout, maps to network_error, which is
            // the only status that makes request move to another host.
            Log.w("ZentefenApi", "request failed", e)
            Result(false, "network_error", "خطا در ارتباط با سرور", null)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Builds 16 random lowercase letters and stores them both in a zentefen_csrf cookie and in
     * csrfToken, so cookie and header carry the same value, along with a timestamp cookie in
     * seconds.
     */
    private suspend fun primeCsrf() {
        val rnd = SecureRandom()
        val c = ByteArray(16) { ('a'.code + rnd.nextInt(26)).toByte() }
        val cookie = "zentefen_csrf=${String(c)}; zentefen_csrf_time=${System.currentTimeMillis() / 1000}"
        synchronized(cookies) { cookies.add(cookie) }
        csrfToken = String(c)
    }

    private fun applyCookies(conn: HttpURLConnection) {
        synchronized(cookies) {
            // Joins all entries into one header, e.g. ["a=1", "b=2"] becomes "a=1; b=2"; an empty
            // list sends no Cookie header.
            if (cookies.isNotEmpty()) conn.setRequestProperty("Cookie", cookies.joinToString("; "))
        }
    }

    private fun storeCookies(conn: HttpURLConnection) {
        // Without a Set-Cookie header, both the list and csrfToken stay unchanged.
        val sc = conn.headerFields["Set-Cookie"] ?: return
        synchronized(cookies) {
            sc.forEach { raw ->
                val name = raw.substringBefore("=").trim()
                // Replaces an earlier cookie of the same name and keeps only its name=value part,
                // dropping attributes such as Path or Expires.
                cookies.removeAll { it.startsWith("$name=") }
                cookies.add(raw.substringBefore(";"))
            }
            // Recomputed after each Set-Cookie response from the first entry starting with
            // zentefen_csrf=, taking everything after its first "="; if no such entry exists the
            // token becomes null.
            csrfToken = cookies.firstOrNull { it.startsWith("zentefen_csrf=") }
                ?.substringAfter("=")
                ?.trim()
        }
    }

    /**
     * POST a sketch image + note to convert.php as multipart form data
     * (boundary built inline). Any failure surfaces as a Result with
     * status `network_error`.
     */
    suspend fun convertSketch(note: String, imageFile: File): Result = withContext(Dispatchers.IO) {
        // Always re-prime the CSRF token before the upload.
        primeCsrf()
        // Build the multipart body by hand; the image part is sent as image/jpeg.
        val boundary = "==ZentefenBoundary" + System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        try {
            // Uses a fixed URL instead of HOSTS, so this upload gets no host fallback.
            val url = URL("https://app.sketchstudio.example/api/convert.php")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Timeouts are longer than in requestOn.
                connectTimeout = 120_000
                readTimeout = 180_000
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                applyCookies(this)
                csrfToken?.let { setRequestProperty("X-CSRF-Token", it) }
                doOutput = true
                outputStream.use { os ->
                    // Text field: note
                    os.write(("--$boundary\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n$note\r\n").toByteArray())
                    // File field: sketch_image
                    os.write(("--$boundary\r\nContent-Disposition: form-data; name=\"sketch_image\"; filename=\"${imageFile.name}\"\r\nContent-Type: image/jpeg\r\n\r\n").toByteArray())
                    // Copies the file into the request body in chunks rather than loading it
                    // whole.
                    imageFile.inputStream().use { input -> input.copyTo(os) }
                    // The delimiter ending in "--" closes the multipart body.
                    os.write(("\r\n--$boundary--\r\n").toByteArray())
                    os.flush()
                }
            }
            val code = conn.responseCode
            storeCookies(conn)
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() }
            } ?: ""
            val parsed = runCatching { JSONObject(text) }.getOrNull()
            val status = parsed?.optString("status").orEmpty()
            // Same success rule as requestOn.
            val ok = code in 200..299 && (status in OK_STATUSES || status == "success")
            Result(ok = ok, status = status,
                message = parsed?.optString("message"), data = parsed)
        } catch (e: Exception) {
            Log.w("ZentefenApi", "convertSketch failed", e)
            Result(false, "network_error", "خطا در پردازش هوش مصنوعی یا ارتباط با سرور", null)
        } finally {
            conn?.disconnect()
        }
    }

    /** Download a remote file into [destFile]. Relative paths are resolved
     *  against the API host. Returns true when a non-empty file landed on disk. */
    suspend fun downloadImage(urlStr: String, destFile: File): Boolean = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // Anything not starting with "http" is appended to the host, e.g. "/uploads/a.jpg"; no
            // cookies or CSRF header are sent here.
            val full = if (urlStr.startsWith("http")) urlStr else "https://app.sketchstudio.example$urlStr"
            val u = URL(full)
            conn = (u.openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000
                readTimeout = 60_000
                instanceFollowRedirects = true
            }
            val code = conn.responseCode
            // A non-2xx code returns false without creating or touching destFile.
            if (code !in 200..299) return@withContext false
            conn.inputStream.use { input ->
                destFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // An empty response body leaves a zero-length file and returns false.
            destFile.exists() && destFile.length() > 0
        } catch (e: Exception) {
            Log.w("ZentefenApi", "downloadImage failed", e)
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Statuses that count as success alongside "success"; it is initialized with the object,
     * before any method can read it.
     */
    private val OK_STATUSES = listOf(
        "logged_in", "success_now_you_can_login",
        "logged_out", "empty_now_you_can_signup"
    )
}
