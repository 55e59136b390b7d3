// Stand-in for the Supabase backend (auth, PostgREST tables and RPCs, storage): an in-memory HTTP server at BuildConfig.SUPABASE_URL, its tables seeded from stubs/data/supabase-seed.json.
package com.mellato.ict.africa.sharkstecsignalmonitor.stubs

import com.mellato.ict.africa.sharkstecsignalmonitor.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Requests are served one at a time from in-memory maps that last as long as the JVM, so one
 * test's writes are seen by the next; unlike Supabase, nothing persists and no row-level security
 * policy limits what a caller reads or writes.
 */
object SupabaseStandIn {
    private class User(val id: String, var email: String, var password: String, val createdAt: String, var metadata: JsonObject)
    private class Session(val id: String, val userId: String, var refreshToken: String)
    private class Fail(val status: Int, val body: JsonObject) : Exception()

    private var server: HttpServer? = null
    /**
     * Access tokens are signed with a key drawn fresh for each JVM, not a project's JWT secret, so
     * a token from a real project never verifies here.
     */
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val users = mutableMapOf<String, User>()          // by id
    private val sessions = mutableMapOf<String, Session>()    // by session id
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val objects = mutableMapOf<String, Pair<String, ByteArray>>() // "bucket/path" -> content type, bytes
    private const val TTL = 3600L
    private const val RUNNING = "supabase.standin.running"

    /** Starts the server once on the host and port of BuildConfig.SUPABASE_URL; later calls do nothing. */
    @Synchronized
    fun start() {
        // Robolectric loads this class once per sandbox: a system property marks the JVM's one server.
        if (server != null || System.getProperty(RUNNING) != null) return
        Json.parseToJsonElement(File("stubs/data/supabase-seed.json").readText()).jsonObject
            .forEach { (table, rows) -> tables[table] = rows.jsonArray.map { it.jsonObject }.toMutableList() }
        val url = URI(BuildConfig.SUPABASE_URL)
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { ex -> handle(ex) }
            start()
        }
        System.setProperty(RUNNING, BuildConfig.SUPABASE_URL)
    }

    private fun handle(ex: HttpExchange) {
        val (status, body, type) = try {
            synchronized(this) { route(ex) }
        } catch (f: Fail) {
            Triple(f.status, f.body.toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            Triple(500, error(500, "unexpected_failure", e.toString()).toString().toByteArray(), "application/json")
        }
        ex.responseHeaders.add("Content-Type", type)
        if (body.isEmpty()) ex.sendResponseHeaders(status, -1) else {
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        ex.close()
    }

    private fun route(ex: HttpExchange): Triple<Int, ByteArray, String> {
        val path = ex.requestURI.rawPath
        val query = parseQuery(ex.requestURI.rawQuery)
        val raw = ex.requestBody.readBytes()
        val method = ex.requestMethod
        // Objects in any bucket are served here; Supabase serves this public path only for buckets
        // marked public.
        if (path.startsWith("/storage/v1/object/public/") && method == "GET") {
            val obj = objects[decode(path.removePrefix("/storage/v1/object/public/"))]
                ?: throw Fail(400, storageError(404, "not_found", "Object not found"))
            return Triple(200, obj.second, obj.first)
        }
        if (ex.requestHeaders.getFirst("apikey") != BuildConfig.SUPABASE_KEY) {
            throw Fail(401, buildJsonObject { put("message", "Invalid API key") })
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val caller = bearer?.let { sessionOf(it) }
        val json = if (raw.isEmpty()) null else runCatching { Json.parseToJsonElement(String(raw)) }.getOrNull()
        val result: JsonElement? = when {
            path == "/auth/v1/signup" && method == "POST" -> signUp(json!!.jsonObject)
            // Only the password and refresh_token grants are handled; grant_type=pkce, which
            // Supabase Auth accepts for a code exchange, gets 400 here.
            path == "/auth/v1/token" && method == "POST" -> token(query["grant_type"], json!!.jsonObject)
            path == "/auth/v1/user" && method == "GET" -> userJson(users.getValue(authed(caller, bearer).userId))
            path == "/auth/v1/user" && method == "PUT" -> updateUser(authed(caller, bearer), json!!.jsonObject)
            path == "/auth/v1/logout" && method == "POST" -> { logout(authed(caller, bearer), query["scope"]); null }
            path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), caller, json as? JsonObject ?: JsonObject(emptyMap()))
            path.startsWith("/rest/v1/") -> return rest(ex, path.removePrefix("/rest/v1/"), query, json)
            path.startsWith("/storage/v1/object/") && (method == "POST" || method == "PUT") ->
                upload(decode(path.removePrefix("/storage/v1/object/")), raw, ex, method == "PUT")
            else -> throw Fail(404, error(404, "not_found", "No route for $method $path"))
        }
        return if (result == null) Triple(204, ByteArray(0), "application/json")
        else Triple(200, result.toString().toByteArray(), "application/json")
    }

    // ---- auth ----

    private fun signUp(body: JsonObject): JsonElement {
        val email = body.str("email")?.trim()?.lowercase().orEmpty()
        val password = body.str("password").orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            throw Fail(400, error(400, "validation_failed", "Unable to validate email address: invalid format"))
        }
        if (password.length < 6) {
            throw Fail(422, error(422, "weak_password", "Password should be at least 6 characters.") +
                ("weak_password" to buildJsonObject { putJsonArray("reasons") { add(JsonPrimitive("length")) } }))
        }
        // A repeated sign-up answers with the existing user, as a resent confirmation does.
        val user = users.values.find { it.email == email }
            ?: User(UUID.randomUUID().toString(), email, password, Instant.now().toString(),
                body["data"] as? JsonObject ?: JsonObject(emptyMap())).also { users[it.id] = it }
        // There is no mail here: the address counts as confirmed at once, and no session is returned,
        // so the user signs in with the password next.
        return userJson(user)
    }

    private fun token(grant: String?, body: JsonObject): JsonElement = when (grant) {
        "password" -> {
            val email = body.str("email")?.trim()?.lowercase()
            val user = users.values.find { it.email == email && it.password == body.str("password") }
                ?: throw Fail(400, error(400, "invalid_credentials", "Invalid login credentials"))
            sessionJson(Session(UUID.randomUUID().toString(), user.id, newRefreshToken()).also { sessions[it.id] = it })
        }
        "refresh_token" -> {
            val session = sessions.values.find { it.refreshToken == body.str("refresh_token") }
                ?: throw Fail(400, error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found"))
            session.refreshToken = newRefreshToken()
            sessionJson(session)
        }
        else -> throw Fail(400, error(400, "validation_failed", "Unsupported grant type: $grant"))
    }

    private fun updateUser(session: Session, body: JsonObject): JsonElement {
        val user = users.getValue(session.userId)
        // The new address takes effect at once, unchecked, unlike Supabase Auth, which confirms it
        // by mail first and refuses an address another user holds.
        body.str("email")?.let { user.email = it.trim().lowercase() }
        body.str("password")?.let { user.password = it }
        (body["data"] as? JsonObject)?.let { user.metadata = JsonObject(user.metadata + it) }
        return userJson(user)
    }

    private fun logout(session: Session, scope: String?) {
        when (scope) {
            "local" -> sessions.remove(session.id)
            "others" -> sessions.values.removeAll { it.userId == session.userId && it.id != session.id }
            else -> sessions.values.removeAll { it.userId == session.userId }
        }
    }

    private fun newRefreshToken() = UUID.randomUUID().toString().replace("-", "")

    private fun sessionJson(session: Session): JsonElement {
        val user = users.getValue(session.userId)
        val now = Instant.now().epochSecond
        val claims = buildJsonObject {
            put("sub", user.id); put("email", user.email); put("role", "authenticated"); put("aud", "authenticated")
            put("session_id", session.id); put("iat", now); put("exp", now + TTL)
        }
        return buildJsonObject {
            put("access_token", sign(claims)); put("token_type", "bearer"); put("expires_in", TTL)
            put("expires_at", now + TTL); put("refresh_token", session.refreshToken); put("user", userJson(user))
        }
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", user.email)
        put("email_confirmed_at", user.createdAt); put("confirmed_at", user.createdAt)
        put("created_at", user.createdAt); put("updated_at", Instant.now().toString())
        putJsonObject("app_metadata") { put("provider", "email"); putJsonArray("providers") { add(JsonPrimitive("email")) } }
        put("user_metadata", user.metadata)
        putJsonArray("identities") {}
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun hmac(data: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256")); b64(doFinal(data.toByteArray()))
    }

    private fun sign(claims: JsonObject): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return head + "." + hmac(head)
    }

    /** The live session a signed, unexpired access token belongs to; null for the anon key or a dead token. */
    private fun sessionOf(token: String): Session? {
        val parts = token.split(".")
        if (parts.size != 3 || hmac(parts[0] + "." + parts[1]) != parts[2]) return null
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        if (claims.getValue("exp").jsonPrimitive.content.toLong() < Instant.now().epochSecond) return null
        return sessions[claims.str("session_id")]
    }

    private fun authed(caller: Session?, bearer: String?): Session = caller
        ?: throw Fail(if (bearer == BuildConfig.SUPABASE_KEY) 401 else 403,
            error(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired or its session ended"))

    // ---- PostgREST ----

    private fun rest(ex: HttpExchange, table: String, query: Map<String, String>, body: JsonElement?): Triple<Int, ByteArray, String> {
        // Any table name is accepted and created empty on first use, where PostgREST answers an
        // error; rows are stored as sent, with no column defaults, types or constraints beyond the
        // conflict keys below.
        val rows = tables.getOrPut(table) { mutableListOf() }
        // order, limit and offset are removed from the filters but never applied, so rows come
        // back unpaged in insertion order, unlike PostgREST.
        val filters = query.filterKeys { it !in setOf("select", "on_conflict", "columns", "order", "limit", "offset") }
        val prefer = ex.requestHeaders["Prefer"].orEmpty().joinToString(",")
        val represent = "return=representation" in prefer
        fun reply(status: Int, list: List<JsonObject>) =
            if (represent || ex.requestMethod == "GET") Triple(status, JsonArray(list.map { project(it, query["select"]) }).toString().toByteArray(), "application/json")
            else Triple(if (status == 200) 204 else status, ByteArray(0), "application/json")
        return when (ex.requestMethod) {
            "GET" -> reply(200, rows.filter { matches(it, filters) })
            "POST" -> {
                val incoming = when (body) { is JsonArray -> body.map { it.jsonObject }; is JsonObject -> listOf(body); else -> emptyList() }
                // Without on_conflict the key is the column id, not the table's primary key as in
                // PostgREST.
                val keys = (query["on_conflict"] ?: "id").split(",")
                val written = incoming.map { row ->
                    val i = rows.indexOfFirst { old -> keys.all { k -> k in row && old[k] == row[k] } }
                    when {
                        i < 0 -> row.also { rows.add(it) }
                        "resolution=merge-duplicates" in prefer -> JsonObject(rows[i] + row).also { rows[i] = it }
                        "resolution=ignore-duplicates" in prefer -> rows[i]
                        else -> throw Fail(409, pgError("23505", "duplicate key value violates unique constraint \"${table}_pkey\""))
                    }
                }
                reply(201, written)
            }
            "PATCH" -> {
                val changes = body as? JsonObject ?: throw Fail(400, pgError("PGRST102", "Empty or invalid json"))
                val updated = rows.indices.filter { matches(rows[it], filters) }.map { i -> JsonObject(rows[i] + changes).also { rows[i] = it } }
                reply(200, updated)
            }
            "DELETE" -> {
                val gone = rows.filter { matches(it, filters) }
                rows.removeAll(gone)
                reply(200, gone)
            }
            else -> throw Fail(405, pgError("PGRST000", "Method not allowed"))
        }
    }

    private fun matches(row: JsonObject, filters: Map<String, String>) = filters.all { (column, expr) ->
        val op = expr.substringBefore(".")
        val arg = expr.substringAfter(".")
        val value = (row[column] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        // Only eq, neq, is, like and ilike are understood, and values are compared as text; other
        // PostgREST operators such as gt or in get 400.
        when (op) {
            "eq" -> value == arg
            "neq" -> value != arg
            "is" -> if (arg == "null") value == null else value == arg
            "like", "ilike" -> value != null && Regex(
                arg.split('%', '*').joinToString(".*") { Regex.escape(it) },
                if (op == "ilike") setOf(RegexOption.IGNORE_CASE) else emptySet()
            ).matches(value)
            else -> throw Fail(400, pgError("PGRST100", "\"failed to parse filter ($expr)\""))
        }
    }

    /**
     * Only plain column names are kept; embedded resources, renames and casts that PostgREST
     * accepts in select are not understood.
     */
    private fun project(row: JsonObject, select: String?): JsonObject {
        if (select == null || select.trim() == "*") return row
        val columns = select.split(",").map { it.trim() }
        return JsonObject(row.filterKeys { it in columns })
    }

    private fun rpc(name: String, caller: Session?, args: JsonObject): JsonElement? {
        val profiles = tables.getOrPut("tech_profiles") { mutableListOf() }
        fun updateOwnProfile(vararg changes: Pair<String, JsonElement>) {
            val uid = caller?.userId ?: throw Fail(401, pgError("42501", "permission denied: not signed in"))
            val i = profiles.indexOfFirst { it.str("id") == uid }
            if (i >= 0) profiles[i] = JsonObject(profiles[i] + changes)
        }
        when (name) {
            "force_logout_remote_session" -> {
                if (caller == null || args.str("p_user_id") != caller.userId) {
                    throw Fail(403, pgError("42501", "permission denied for session of another user"))
                }
                // The account's other devices lose their sessions and the profile forgets the active device.
                sessions.values.removeAll { it.userId == caller.userId && it.id != caller.id }
                updateOwnProfile("active_device_id" to JsonNull, "device_name" to JsonNull)
            }
            "cancel_user_subscription" -> updateOwnProfile("subscription_status" to JsonPrimitive("canceled"), "is_pro" to JsonPrimitive(false))
            // No code is ever valid here: nothing on this stand-in makes a profile paid.
            "redeem_admin_code" -> throw Fail(400, pgError("P0001", "Invalid or expired code"))
            else -> throw Fail(404, pgError("PGRST202", "Could not find the function public.$name in the schema cache"))
        }
        return null
    }

    // ---- storage ----

    private fun upload(key: String, bytes: ByteArray, ex: HttpExchange, replace: Boolean): JsonElement {
        // The bucket does not have to exist; Supabase Storage refuses uploads to a bucket that was
        // never created.
        val upsert = replace || ex.requestHeaders.getFirst("x-upsert") == "true"
        if (key in objects && !upsert) throw Fail(400, storageError(409, "Duplicate", "The resource already exists"))
        objects[key] = (ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to bytes
        return buildJsonObject { put("Key", key); put("Id", UUID.nameUUIDFromBytes(key.toByteArray()).toString()) }
    }

    // ---- helpers ----

    private fun error(code: Int, errorCode: String, msg: String) = buildJsonObject {
        put("code", code); put("error_code", errorCode); put("msg", msg)
    }

    private fun pgError(code: String, message: String) = buildJsonObject {
        put("code", code); put("message", message); put("details", JsonNull); put("hint", JsonNull)
    }

    private fun storageError(status: Int, error: String, message: String) = buildJsonObject {
        put("statusCode", status.toString()); put("error", error); put("message", message)
    }

    private operator fun JsonObject.plus(pair: Pair<String, JsonElement>) = JsonObject(this + mapOf(pair))

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }
}
