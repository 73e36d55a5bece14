/*
 * Stand-in for the site's HTTP API (stubs/): a small server of our own on com.sun.net.httpserver
 * that does the work the app asks of the site, with its state in memory: accounts with hashed
 * passwords, SMS codes (the "SMS" is printed and kept for lastCode), cookie sessions with a CSRF
 * token, credit packs and orders, contact messages, and the sketch conversion, which traces the
 * edges of the uploaded photo into a black-on-white line drawing and files a project with the note
 * sent beside it. Run it with main() or start().
 */
package com.zentefen.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.abs

class SiteServer(port: Int = 0) {
    class User(val phone: String, var fullname: String, var passHash: String, var credits: Int = 1, val role: String = "engineer")
    private class Session(val csrf: String, var phone: String? = null)
    class Order(val refcd: Long, val phone: String, val packId: String, val amountRial: Long, var status: String, val createdAt: String)

    val users = ConcurrentHashMap<String, User>()
    val orders = mutableListOf<Order>()
    val messages = mutableListOf<JSONObject>()
    private val codes = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val projects = mutableListOf<JSONObject>()
    private val random = SecureRandom()
    private val packs = listOf(
        Triple("single", "تک نقشه", 1) to 50_000L,
        Triple("pack5", "بستهٔ ۵ نقشه", 5) to 225_000L,
        Triple("pack20", "بستهٔ ۲۰ نقشه", 20) to 800_000L,
    )
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    fun start(): SiteServer = apply { server.start() }
    fun stop() = server.stop(0)

    /** The last SMS code sent to [phone]. */
    fun lastCode(phone: String): String? = codes[phone]
    fun projectsOf(phone: String): List<JSONObject> = synchronized(projects) { projects.filter { it.optString("phone") == phone } }

    fun hash(phone: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$phone:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun token() = (1..16).joinToString("") { "%02x".format(random.nextInt(256)) }
    private fun sendCode(phone: String) {
        val code = (10000 + random.nextInt(90000)).toString()
        codes[phone] = code
        println("SMS to $phone: code $code")
    }

    private fun userJson(u: User) = JSONObject().put("fullname", u.fullname).put("phone", u.phone).put("credits", u.credits).put("role", u.role)
    private fun ok(vararg kv: Pair<String, Any>) = JSONObject().put("status", "success").apply { kv.forEach { put(it.first, it.second) } }
    private fun fail(status: String, message: String) = JSONObject().put("status", status).put("message", message)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/uploads/")) {
            val bytes = files[path] ?: return reply(ex, 404, fail("not_found", "فایل پیدا نشد."))
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
            return
        }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("zentefen_session=") }?.substringAfter('=')
        var sid = cookie?.takeIf { sessions.containsKey(it) }
        if (sid == null) {
            sid = token()
            sessions[sid] = Session(token())
        }
        val session = sessions.getValue(sid)
        // add() would send "Set-cookie"; the app looks the header up as "Set-Cookie", as PHP sends it,
        // and JDK 17's putAll keeps the name as given.
        ex.responseHeaders.putAll(mapOf("Set-Cookie" to listOf("zentefen_session=$sid; Path=/; HttpOnly", "zentefen_csrf=${session.csrf}; Path=/")))
        val raw = ex.requestBody.readBytes()
        if (ex.requestMethod == "POST" && ex.requestHeaders.getFirst("X-CSRF-Token") != session.csrf)
            return reply(ex, 403, fail("csrf_failed", "نشست منقضی شده است. دوباره تلاش کنید."))
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = if (type.startsWith("application/json")) JSONObject(String(raw, Charsets.UTF_8)) else JSONObject()
        val user = session.phone?.let { users[it] }
        val action = query["action"].orEmpty()
        val (code, json) = when (path) {
            "/api/csrf.php" -> 200 to ok("csrf_token" to session.csrf)
            "/api/notices.php" -> 200 to ok("enabled" to true, "text" to "کد ۵ رقمی پیامک‌شده را وارد کنید.")
            "/api/auth.php" -> auth(action, body, session, user)
            "/api/contact.php" -> {
                if (body.optString("message").isBlank()) 400 to fail("invalid", "متن پیام خالی است.")
                else { synchronized(messages) { messages += body }; 200 to ok("message" to "پیام شما ثبت شد.") }
            }
            else -> if (user == null) 401 to fail("unauthorized", "ابتدا وارد حساب شوید.") else when (path) {
                "/api/account.php" -> account(action, body, user)
                "/api/credits.php" -> credits(action, body, user)
                "/api/projects.php" -> 200 to ok("projects" to JSONArray(synchronized(projects) { projects.filter { it.optString("phone") == user.phone } }))
                "/api/sketch3d_proxy.php", "/api/convert.php" -> convert(type, raw, user)
                else -> 404 to fail("not_found", "مسیر پیدا نشد.")
            }
        }
        reply(ex, code, json)
    }

    private fun auth(action: String, body: JSONObject, session: Session, user: User?): Pair<Int, JSONObject> {
        val phone = body.optString("phone")
        val password = body.optString("password")
        val known = users[phone]
        return when (action) {
            "me" -> if (user == null) 401 to fail("unauthorized", "ابتدا وارد حساب شوید.")
                else 200 to JSONObject().put("status", "authenticated").put("user", userJson(user))
            "logout" -> { session.phone = null; 200 to JSONObject().put("status", "logged_out") }
            "check_phone" -> {
                if (!Regex("09\\d{9}").matches(phone)) return 400 to fail("invalid_phone", "شماره موبایل معتبر نیست.")
                if (known == null) sendCode(phone)
                200 to ok("exists" to (known != null), "fullname" to (known?.fullname ?: ""))
            }
            // A phone being registered already holds the code check_phone sent; it may get a new one.
            "send_otp" -> if (known == null && codes[phone] == null) 404 to fail("not_found", "حسابی با این شماره ثبت نشده است.") else { sendCode(phone); 200 to ok() }
            "login" -> if (known == null || known.passHash != hash(phone, password)) 401 to fail("invalid_credentials", "شماره یا رمز عبور اشتباه است.")
                else { session.phone = phone; 200 to JSONObject().put("status", "logged_in").put("user", userJson(known)) }
            "register", "register_otp", "reset_password" -> {
                if (action != "register" && (codes[phone] == null || codes[phone] != body.optString("code")))
                    return 400 to fail("invalid_code", "کد تأیید وارد شده اشتباه است یا منقضی شده.")
                if (password.length < 6) return 400 to fail("weak_password", "رمز عبور باید حداقل ۶ کاراکتر باشد.")
                if (action == "reset_password") {
                    val u = known ?: return 404 to fail("not_found", "حسابی با این شماره ثبت نشده است.")
                    u.passHash = hash(phone, password)
                } else {
                    if (known != null) return 409 to fail("exists", "این شماره قبلاً ثبت شده است.")
                    users[phone] = User(phone, body.optString("fullname"), hash(phone, password))
                }
                codes.remove(phone)
                if (action == "register") return 200 to JSONObject().put("status", "success_now_you_can_login")
                session.phone = phone
                200 to JSONObject().put("status", "authenticated").put("user", userJson(users.getValue(phone)))
            }
            else -> 404 to fail("not_found", "عملیات ناشناخته.")
        }
    }

    private fun account(action: String, body: JSONObject, user: User): Pair<Int, JSONObject> = when (action) {
        "update_profile" -> {
            val name = body.optString("fullname").trim()
            if (name.length < 3) 400 to fail("invalid", "نام و نام خانوادگی باید حداقل ۳ حرف باشد.")
            else { user.fullname = name; 200 to ok("message" to "نام شما به‌روزرسانی شد.", "user" to userJson(user)) }
        }
        "change_password" -> when {
            user.passHash != hash(user.phone, body.optString("current_password")) -> 400 to fail("invalid_credentials", "رمز عبور فعلی اشتباه است.")
            body.optString("new_password").length < 6 -> 400 to fail("weak_password", "رمز عبور جدید باید حداقل ۶ کاراکتر باشد.")
            else -> { user.passHash = hash(user.phone, body.optString("new_password")); 200 to ok("message" to "رمز عبور تغییر کرد.") }
        }
        else -> 404 to fail("not_found", "عملیات ناشناخته.")
    }

    private fun credits(action: String, body: JSONObject, user: User): Pair<Int, JSONObject> = synchronized(orders) {
        when (action) {
            "packs" -> 200 to ok("packs" to JSONArray(packs.map { (p, price) ->
                JSONObject().put("id", p.first).put("label", p.second).put("credits", p.third).put("price_toman", price).put("popular", p.first == "pack5")
            }))
            "orders" -> 200 to ok("orders" to JSONArray(orders.filter { it.phone == user.phone }.map {
                JSONObject().put("packcd", it.packId).put("amount_rial", it.amountRial).put("refcd", it.refcd).put("status", it.status).put("created_at", it.createdAt)
            }))
            "create_order" -> {
                val pack = packs.firstOrNull { it.first.first == body.optString("pack_id") } ?: return 404 to fail("not_found", "بسته پیدا نشد.")
                val order = Order(100_000L + orders.size + 1, user.phone, pack.first.first, pack.second * 10, "pending",
                    SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()))
                orders += order
                200 to ok("refcd" to order.refcd)
            }
            "confirm_myket_purchase" -> {
                val pack = packs.firstOrNull { it.first.first == body.optString("pack_id") }
                val order = orders.lastOrNull { it.phone == user.phone && it.packId == body.optString("pack_id") && it.status == "pending" }
                if (pack == null || order == null || body.optString("token").isBlank() || body.optString("signature").isBlank())
                    return 400 to fail("invalid_purchase", "خرید تأیید نشد.")
                order.status = "paid"
                user.credits += pack.first.third
                200 to ok("credits" to user.credits)
            }
            else -> 404 to fail("not_found", "عملیات ناشناخته.")
        }
    }

    /** Takes the uploaded sketch photo, spends one credit and returns the URL of its line drawing. */
    private fun convert(type: String, raw: ByteArray, user: User): Pair<Int, JSONObject> {
        if (user.credits <= 0) return 402 to fail("no_credit", "اعتبار حساب شما کافی نیست.")
        val boundary = type.substringAfter("boundary=", "").trim()
        if (boundary.isEmpty()) return 400 to fail("invalid", "تصویری فرستاده نشد.")
        val parts = String(raw, Charsets.ISO_8859_1).split("--$boundary")
        val part = parts.firstOrNull { "filename=" in it } ?: return 400 to fail("invalid", "تصویری فرستاده نشد.")
        fun body(of: String) = of.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val data = body(part)
        val note = parts.firstOrNull { "name=\"note\"" in it }?.let { String(body(it), Charsets.UTF_8) } ?: ""
        val photo = runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull()
            ?: return 422 to fail("invalid_image", "تصویر برای پردازش نامعتبر است.")
        val out = ByteArrayOutputStream().also { ImageIO.write(lineDrawing(photo), "png", it) }.toByteArray()
        user.credits -= 1
        val name = "/uploads/gen_${files.size + 1}.png"
        files[name] = out
        synchronized(projects) {
            projects += JSONObject().put("id", projects.size + 1).put("phone", user.phone).put("client_name", "نقشهٔ ${projects.size + 1}")
                .put("file_no", name).put("note", note).put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        }
        return 200 to ok("generated_image" to name, "credits" to user.credits)
    }

    /** Black lines where the brightness changes sharply (a Sobel edge test), white elsewhere. */
    fun lineDrawing(src: BufferedImage): BufferedImage {
        val w = src.width; val h = src.height
        val g = Array(h) { y -> IntArray(w) { x -> val p = src.getRGB(x, y); ((p shr 16 and 255) * 3 + (p shr 8 and 255) * 6 + (p and 255)) / 10 } }
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val edge = x in 1 until w - 1 && y in 1 until h - 1 && run {
                val gx = g[y - 1][x + 1] + 2 * g[y][x + 1] + g[y + 1][x + 1] - g[y - 1][x - 1] - 2 * g[y][x - 1] - g[y + 1][x - 1]
                val gy = g[y + 1][x - 1] + 2 * g[y + 1][x] + g[y + 1][x + 1] - g[y - 1][x - 1] - 2 * g[y - 1][x] - g[y - 1][x + 1]
                abs(gx) + abs(gy) > 160
            }
            out.setRGB(x, y, if (edge) 0x000000 else 0xFFFFFF)
        }
        return out
    }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Runs the server on the given port (default 8080) until stopped. */
fun main(args: Array<String>) {
    val s = SiteServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("site server at ${s.url}")
}
