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
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * کلاینت HTTP برنامه.
 * کوکی‌های Set-Cookie را خودمان ذخیره و در درخواست‌های بعدی می‌فرستیم.
 */
object ApiClient {

    /**
     * Used as both connect and read timeout, in milliseconds, for every connection opened here.
     */
    internal const val TIMEOUT_MS = 20000

    /**
     * Fixed base for convertSketch and for relative paths in downloadImage; neither rotates
     * through HOSTS.
     */
    val BASE_URL = System.getProperty("zentefen.site") ?: "https://app.company.example"

    /**
     * Common outcome of API calls: a body that is empty or not JSON gives ok false, an empty
     * status and null json.
     */
    data class Result(
        val ok: Boolean,
        /** وضعیت سرور یا network_error هنگام خطای ارتباط */
        val status: String,
        val message: String?,
        val json: JSONObject?
    )

    /**
     * Built only by fetchOtpHint; enabled is false whenever text is empty.
     */
    data class OtpHint(val enabled: Boolean, val text: String) {
        /** The notice as the sign-in screen shows it: the text, with no separate note. */
        val hint: String get() = text
        val note: String get() = ""
    }

    /** زمان آخرین ورود موفق */
    @Volatile
    var lastAuthAt: Long = 0L
        /**
         * Written only after a successful register, login, resetPassword or registerOtp; nothing
         * here sets it back to zero, logout included.
         */
        private set

    /**
     * Reflects only a local sign-in recorded since this object was created; the server is not
     * asked.
     */
    fun isOnline(): Boolean = lastAuthAt > 0L

    /** با تغییر کوکی‌ها، رشتهٔ خروجی کوکی‌ها برای ذخیرهٔ پایدار به این تابع داده می‌شود */
    @Volatile
    var onCookiesChanged: ((String) -> Unit)? = null

    /** کوکی‌ها: نام → مقدار (همهٔ Set-Cookie نگه داشته می‌شوند) */
    private val cookies = mutableMapOf<String, String>()

    /** توکن CSRF سمت سایت؛ در درخواست‌های دارای withCsrf فرستاده می‌شود */
    @Volatile
    internal var csrfToken: String? = null

    /**
     * Joins entries as name=value with "; " in insertion order, the shape importCookies parses;
     * {sid=abc, lang=fa} becomes "sid=abc; lang=fa".
     */
    fun exportCookies(): String =
        cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }

    fun importCookies(raw: String?) {
        // Replaces rather than merges the current cookies, so null or blank input leaves the map
        // empty.
        cookies.clear()
        if (raw.isNullOrBlank()) return
        raw.split(';').forEach { part ->
            val idx = part.indexOf('=')
            // Parts without '=' or with an empty name are skipped; only the first '=' splits, so "
            // a=b=c" stores name "a" with value "b=c".
            if (idx > 0) {
                cookies[part.substring(0, idx).trim()] = part.substring(idx + 1).trim()
            }
        }
    }

    /**
     * Called from readResult after each response; both spellings of the header name are looked up
     * before giving up.
     */
    internal fun storeCookies(conn: HttpURLConnection) {
        val headers = conn.headerFields["Set-Cookie"]
            ?: conn.headerFields["set-cookie"]
            ?: return
        var changed = false
        for (header in headers) {
            // Only the name=value text before the first ';' is kept, so attributes such as Path,
            // Domain or Expires are discarded.
            val pair = header.substringBefore(';').trim()
            val idx = pair.indexOf('=')
            if (idx > 0) {
                val name = pair.substring(0, idx)
                val value = pair.substring(idx + 1)
                // changed lets the persistence callback fire at most once per response, and not at
                // all when every received value equals the stored one.
                if (cookies[name] != value) changed = true
                cookies[name] = value
            }
        }
        if (changed) onCookiesChanged?.invoke(exportCookies())
    }

    /**
     * Sends the whole map as one Cookie header; with an empty map no header is set.
     */
    internal fun applyCookies(conn: HttpURLConnection) {
        if (cookies.isEmpty()) return
        conn.setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
    }

    private const val NETWORK_MESSAGE = "ارتباط برقرار نشد. اتصال اینترنت را بررسی کنید."

    /** آدرس‌های سایت به ترتیب تلاش */
    internal val HOSTS = System.getProperty("zentefen.site")?.let { listOf(it) } ?: listOf(
        "https://app.company.example",
        "https://company.example"
    )

    /**
     * Status given to IOException failures; it is the only status that makes request move to the
     * next host, so a 500 or a non-JSON reply ends the rotation.
     */
    private const val TRANSPORT_ERROR = "network_error"

    /** درخواست روی میزبان‌ها به ترتیب؛ فقط با خطای ارتباط سراغ میزبان بعدی می‌رود */
    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        withCsrf: Boolean = false
    ): Result = withContext(Dispatchers.IO) {
        // This starting value is returned only if HOSTS is empty; otherwise last holds the final
        // host tried.
        var last = Result(false, TRANSPORT_ERROR, NETWORK_MESSAGE, null)
        for (host in HOSTS) {
            last = requestOn(host, method, path, body, withCsrf)
            if (last.status != TRANSPORT_ERROR) break
        }
        last
    }

    /** اجرای درخواست روی یک میزبان مشخص (بدون چرخش میزبان) */
    internal suspend fun requestOn(
        host: String,
        method: String,
        path: String,
        body: JSONObject?,
        withCsrf: Boolean
    ): Result = withContext(Dispatchers.IO) {
        // conn lives outside try so finally can disconnect even when a failure happens after
        // openConnection, for example while writing the body.
        var conn: HttpURLConnection? = null
        try {
            val connection = URL(host + path).openConnection() as HttpURLConnection
            conn = connection
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            // Cookies and headers are set before the body is written, because opening the output
            // stream starts the request.
            applyCookies(connection)
            if (withCsrf) {
                // Without a primed token the request still goes out, just without the header.
                csrfToken?.let { connection.setRequestProperty("X-CSRF-Token", it) }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            readResult(connection)
        } catch (e: IOException) {
            Result(false, TRANSPORT_ERROR, NETWORK_MESSAGE, null)
        } finally {
            conn?.disconnect()
        }
    }

    /** خواندن پاسخ JSON سرور؛ ok یعنی وضعیت در OK_STATUSES باشد */
    private fun readResult(conn: HttpURLConnection): Result {
        // responseCode sends the request and waits for headers; cookies are stored before the body
        // is read so they are kept even when the body is not JSON.
        val code = conn.responseCode
        storeCookies(conn)
        // Codes 200 to 399 read inputStream, others errorStream, which may be null and then yields
        // empty text.
        val stream = if (code in 200..399) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // Empty or invalid text throws JSONException here, leaving json null, status "" and ok
        // false.
        val json = try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
        val status = json?.optString("status").orEmpty()
        // Blank messages become null so callers can supply their own text.
        val message = json?.optString("message")?.takeIf { it.isNotBlank() }
        return Result(status in OK_STATUSES, status, message, json)
    }

    /** دریافت توکن CSRF از سایت */
    suspend fun primeCsrf(): Boolean {
        // Uses request, so the token fetch also rotates hosts and stores any session cookie it
        // receives.
        val r = request("GET", "/api/csrf.php")
        if (!r.ok) return false
        // A blank or missing csrf_token clears any previous token; a failed fetch returns earlier
        // and keeps it.
        csrfToken = r.json?.optString("csrf_token")?.takeIf { it.isNotBlank() }
        return csrfToken != null
    }

    /** وضعیت‌هایی از سرور که موفق به حساب می‌آیند */
    internal val OK_STATUSES = setOf(
        "success",
        "authenticated",
        "logged_in", "success_now_you_can_login",
        "logged_out", "empty_now_you_can_signup"
    )

    suspend fun register(fullname: String, phone: String, password: String): Result {
        // The result is ignored: if priming fails the POST is still sent, with whatever token was
        // already held or none.
        primeCsrf()
        val res = request("POST", "/api/auth.php?action=register", JSONObject().apply {
            put("fullname", fullname); put("phone", phone); put("password", password)
        }, withCsrf = true)
        // Only an ok status records the sign-in time that isOnline checks.
        if (res.ok) lastAuthAt = System.currentTimeMillis()
        return res
    }

    suspend fun login(phone: String, password: String): Result {
        primeCsrf()
        val res = request("POST", "/api/auth.php?action=login", JSONObject().apply {
            put("phone", phone); put("password", password)
        }, withCsrf = true)
        if (res.ok) lastAuthAt = System.currentTimeMillis()
        return res
    }

    suspend fun logout() {
        primeCsrf()
        request("POST", "/api/auth.php?action=logout", JSONObject(), withCsrf = true)
        // Local session state is cleared whatever the server answers, and the empty string passed
        // on lets stored cookies be wiped as well.
        cookies.clear(); csrfToken = null
        onCookiesChanged?.invoke("")
    }

    /**
     * GET calls here skip primeCsrf and send no token header.
     */
    suspend fun me(): Result = request("GET", "/api/auth.php?action=me")

    /** نمایشگاه کارها: لیست */
    suspend fun listProjects(): Result = request("GET", "/api/projects.php?action=list")

    /** نمایشگاه کارها: جزئیات یک نمونه‌کار */
    suspend fun getProject(id: Int): Result = request("GET", "/api/projects.php?action=get&id=$id")

    /** ارسال پیام به مدیریت */
    suspend fun sendContact(
        fullname: String,
        phone: String,
        province: String,
        subject: String,
        message: String
    ): Result {
        primeCsrf()
        return request("POST", "/api/contact.php", JSONObject().apply {
            put("fullname", fullname)
            put("phone", phone)
            put("province", province)
            put("subject", subject)
            put("message", message)
        }, withCsrf = true)
    }

    /**
     * Reorders its arguments onto sendContact, with body sent as the message field.
     */
    suspend fun sendMessage(body: String, fullname: String, phone: String, subject: String = "", province: String = ""): Result =
        sendContact(fullname, phone, province, subject, body)

    // ── بسته‌های اعتباری و پرداخت مایکت ───────────────────────

    suspend fun creditPacks(): Result = request("GET", "/api/credits.php?action=packs&platform=app")
    /**
     * Read-only, like creditPacks, so no token is primed or sent.
     */
    suspend fun creditOrders(): Result = request("GET", "/api/credits.php?action=orders")
    suspend fun changePassword(currentPassword: String, newPassword: String): Result {
        primeCsrf()
        return request("POST", "/api/account.php?action=change_password", JSONObject().apply {
            put("current_password", currentPassword)
            put("new_password", newPassword)
        }, withCsrf = true)
    }

    /** بروزرسانی نام و نام خانوادگی؛ شماره موبایل فرستاده نمی‌شود */
    suspend fun updateProfile(fullname: String, phone: String): Result {
        primeCsrf()
        return request("POST", "/api/account.php?action=update_profile", JSONObject().apply {
            put("fullname", fullname)
        }, withCsrf = true)
    }

    /**
     * Sends only pack_id; any price or order data comes back in the Result json.
     */
    suspend fun createOrder(packId: String): Result {
        primeCsrf()
        return request("POST", "/api/credits.php?action=create_order", JSONObject().apply {
            put("pack_id", packId)
        }, withCsrf = true)
    }

    /**
     * Forwards the six purchase fields unchanged in one JSON body together with the pack they
     * belong to.
     */
    suspend fun confirmMyketPurchase(
        sku: String,
        orderId: String,
        token: String,
        signature: String,
        originalJson: String,
        packId: String
    ): Result {
        primeCsrf()
        return request("POST", "/api/credits.php?action=confirm_myket_purchase", JSONObject().apply {
            put("sku", sku)
            put("order_id", orderId)
            put("token", token)
            put("signature", signature)
            put("original_json", originalJson)
            put("pack_id", packId)
        }, withCsrf = true)
    }

    /** بازیابی رمز عبور با OTP */
    suspend fun resetPassword(phone: String, code: String, password: String): Result {
        primeCsrf()
        val res = request("POST", "/api/auth.php?action=reset_password", JSONObject().apply {
            put("phone", phone); put("code", code); put("password", password)
        }, withCsrf = true)
        // A successful reset also counts as a sign-in for isOnline.
        if (res.ok) lastAuthAt = System.currentTimeMillis()
        return res
    }

    /** بررسی شماره موبایل */
    suspend fun checkPhone(phone: String): Result {
        primeCsrf()
        return request("POST", "/api/auth.php?action=check_phone", JSONObject().apply {
            put("phone", phone)
        }, withCsrf = true)
    }

    /** ارسال کد OTP به شماره موبایل */
    suspend fun sendOtp(phone: String): Result {
        primeCsrf()
        return request("POST", "/api/auth.php?action=send_otp", JSONObject().apply {
            put("phone", phone)
        }, withCsrf = true)
    }

    /** ثبت‌نام کاربر جدید با بررسی OTP سمت سایت */
    suspend fun registerOtp(phone: String, code: String, password: String, fullname: String = ""): Result {
        primeCsrf()
        val res = request("POST", "/api/auth.php?action=register_otp", JSONObject().apply {
            put("phone", phone); put("code", code); put("password", password); put("fullname", fullname)
        }, withCsrf = true)
        // Like register, an ok status records the sign-in time.
        if (res.ok) lastAuthAt = System.currentTimeMillis()
        return res
    }

    /** وضعیت نوار اطلاع OTP؛ در صورت خطا یا نبود JSON مقدار null */
    suspend fun fetchOtpHint(): OtpHint? {
        val res = request("GET", "/api/notices.php?action=get")
        // null separates a failed or non-JSON fetch from a notice that is simply empty.
        if (!res.ok) return null
        val json = res.json ?: return null
        val text = json.optString("text").orEmpty().trim()
        if (text.isEmpty()) return OtpHint(false, "")
        // enabled defaults to true when the field is missing; {"text":" Hi "} gives OtpHint(true,
        // "Hi").
        return OtpHint(json.optBoolean("enabled", true), text)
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
            // Uses BASE_URL instead of HOSTS, so this upload gets no host fallback.
            val url = URL("$BASE_URL/api/convert.php")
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
                message = parsed?.optString("message"), json = parsed)
        } catch (e: Exception) {
            Log.w("ZentefenApi", "convertSketch failed", e)
            Result(false, "network_error", "خطا در پردازش هوش مصنوعی یا ارتباط با سرور", null)
        } finally {
            conn?.disconnect()
        }
    }

    /** ارسال اسکیچ (عکس) همراه یادداشت به صورت multipart */
    suspend fun convertSketch(imageFile: File, note: String = ""): Result =
        withContext(Dispatchers.IO) {
            // Priming runs before the connection is built so the token header below is current.
            primeCsrf()
            // The boundary changes on each call because it includes nanoTime.
            val boundary = "----SketchBoundary" + System.nanoTime()
            var conn: HttpURLConnection? = null
            try {
                val connection = URL("$BASE_URL/api/sketch3d_proxy.php").openConnection() as HttpURLConnection
                conn = connection
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.doOutput = true
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                applyCookies(connection)
                // Unlike requestOn, the token header is added whenever a token is held, without a
                // withCsrf flag.
                csrfToken?.let { connection.setRequestProperty("X-CSRF-Token", it) }
                // The body has a note text part, then the image part whose bytes are streamed from
                // disk, then the closing boundary ending in "--".
                connection.outputStream.use { out ->
                    out.write(
                        ("--$boundary\r\n" +
                            "Content-Disposition: form-data; name=\"note\"\r\n\r\n" +
                            note + "\r\n").toByteArray(Charsets.UTF_8)
                    )
                    out.write(
                        ("--$boundary\r\n" +
                            "Content-Disposition: form-data; name=\"image\"; filename=\"${imageFile.name}\"\r\n" +
                            "Content-Type: application/octet-stream\r\n\r\n").toByteArray(Charsets.UTF_8)
                    )
                    imageFile.inputStream().use { it.copyTo(out) }
                    // The leading CRLF ends the image data before the closing delimiter line.
                    out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                }
                readResult(connection)
            } catch (e: IOException) {
                Result(false, TRANSPORT_ERROR, NETWORK_MESSAGE, null)
            } finally {
                conn?.disconnect()
            }
        }

    /** آیا آدرس روی یکی از میزبان‌های سایت (همان پروتکل، نام و درگاه) است */
    private fun isSiteUrl(url: URL): Boolean = HOSTS.any { host ->
        val site = URL(host)
        site.protocol.equals(url.protocol, ignoreCase = true) &&
            site.host.equals(url.host, ignoreCase = true) &&
            (if (site.port == -1) site.defaultPort else site.port) ==
            (if (url.port == -1) url.defaultPort else url.port)
    }

    /** دانلود تصویر (آدرس کامل یا نسبی به BASE_URL) در فایل مقصد. */
    suspend fun downloadImage(urlStr: String, destFile: File): Boolean = withContext(Dispatchers.IO) {
        // Relative paths join BASE_URL with exactly one slash, so "/img/a.png" and "img/a.png"
        // both become BASE_URL + "/img/a.png".
        val url = if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
            urlStr
        } else {
            BASE_URL + "/" + urlStr.trimStart('/')
        }
        var conn: HttpURLConnection? = null
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            conn = connection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Cookies go only to a host in HOSTS with the same protocol and port, so session
            // cookies are not sent to other origins.
            if (isSiteUrl(connection.url)) applyCookies(connection)
            // Reading responseCode sends the request; any code outside 200 to 299 returns false
            // before the destination file is touched.
            if (connection.responseCode !in 200..299) return@withContext false
            // Parent directories are created only after a 2xx reply.
            destFile.parentFile?.mkdirs()
            // Writes destFile from its start; if copying throws, false is returned and already
            // written bytes stay in the file.
            connection.inputStream.use { input ->
                destFile.outputStream().use { output -> input.copyTo(output) }
            }
            true
        } catch (e: IOException) {
            false
        } finally {
            conn?.disconnect()
        }
    }
}
