/*
 * Sends one blocking HTTP call to host plus path and turns the reply into an ApiClient.Result.
 * Cookies from ApiClient are added before sending and saved back once the response code is read,
 * so session state shared through ApiClient carries from one call to the next. A CSRF token is
 * added only when asked for and when one is held.
 */
package com.zentefen.app.api

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.text.Charsets

// One HTTP request with an optional JSON body; the reply is wrapped in an
// ApiClient.Result. Any Exception becomes a "network_error" result.
internal class RequestOnBlock(
    private val host: String,
    private val path: String,
    private val method: String,
    private val body: JSONObject?,
    private val withCsrf: Boolean,
) {
    /**
     * Blocks the calling thread until the reply arrives. If the 20 second connect or read timeout
     * is hit, the exception is turned into the network_error result.
     */
    fun invoke(scope: CoroutineScope): ApiClient.Result {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$host$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = ApiClient.TIMEOUT_MS
                readTimeout = ApiClient.TIMEOUT_MS
                useCaches = false
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                // Headers must all be set before the body is written, because HttpURLConnection
                // rejects header changes once the connection is open.
                ApiClient.applyCookies(this)
                if (withCsrf) {
                    val token = ApiClient.csrfToken
                    if (token != null) setRequestProperty("X-CSRF-Token", token)
                }
                if (body != null) {
                    doOutput = true
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }

            // Reading responseCode is what sends the request and waits for the reply.
            val code = conn.responseCode
            ApiClient.storeCookies(conn)
            // Non-2xx replies are read from errorStream, which can be null; the text then becomes
            // empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { s -> s.readText() }
            }.orEmpty()
            // An empty or non-JSON body gives a null json, so status is empty and ok is false. A
            // 200 reply with an HTML body therefore fails.
            val json = runCatching { JSONObject(text) }.getOrNull()
            val status = json?.optString("status").orEmpty()
            Log.i("ZentefenApi", "$method $host$path -> $code status=$status")
            // The message is kept only when it is not blank and not the literal text "null".
            ApiClient.Result(
                ok = code in 200..299 && status in ApiClient.OK_STATUSES,
                status = status,
                message = json?.optString("message")?.takeIf { it.isNotBlank() && it != "null" },
                json = json,
            )
        } catch (e: Exception) {
            Log.w("ZentefenApi", "request failed $method $host$path", e)
            ApiClient.Result(
                ok = false,
                status = "network_error",
                message = "ارتباط برقرار نشد. اتصال اینترنت را بررسی کنید.",
                json = null,
            )
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            conn?.disconnect()
        }
    }
}
