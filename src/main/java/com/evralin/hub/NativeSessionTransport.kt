/*
 * Manages the app's login session against one fixed server origin. It runs password or MFA login
 * on a short-lived cookie client and turns the result into tokens through a code-and-verifier
 * exchange. It then serves authenticated JSON calls, uploads and downloads. Every token response
 * passes through accept(), which checks it, stores the refresh token (in the vault, or in memory
 * for quick test accounts) and keeps a copy of the access envelope in cached. Most public entry
 * points lock the shared instance, so login, refresh and exchange steps run one at a time. Logout
 * queues refresh-token revocations in the vault and flushes them in order.
 */
package com.evralin.hub

import android.content.Context
import android.net.Uri
import android.util.Base64
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so instances come only from get(). Every caller therefore shares one
 * vault, one record store and the same in-memory session fields.
 */
class NativeSessionTransport private constructor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Holds the device id, refresh token, refresh request id, verifier, state, authRequest and the
     * revocation queue; the code writes null to a key once it is done with it.
     */
    private val vault = CredentialVault(appContext)
    private val records = LocalRecords(appContext)

    companion object {
        // @Volatile lets threads see an instance published by another thread before they enter the
        // lock.
        @Volatile private var shared: NativeSessionTransport? = null

        fun get(context: Context): NativeSessionTransport {
            return shared ?: synchronized(this) {
                // Rechecks inside the lock so that two threads racing on first use still build
                // only one instance.
                shared ?: NativeSessionTransport(context.applicationContext).also { shared = it }
            }
        }
    }

    private val packageName = context.packageName
    /**
     * Quick test sessions keep their refresh token and request id only in memory, never in the
     * vault. refreshToken() checks these fields before the vault.
     */
    private var quickRefreshToken: String? = null
    private var quickRefreshRequestId: String? = null
    /**
     * Cookie client for an in-progress login and its deadline in epoch millis. discardLogin()
     * resets both, and verifyLogin() checks both.
     */
    private var loginHttp: OkHttpClient? = null
    private var loginUntil = 0L
    private val origin = "https://hub.example"
    /**
     * Redirects are not followed, so a 3xx reply reaches request() as a non-2xx response and
     * becomes a NativeAuthError.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private var cached: JSONObject? = null

    /**
     * Base64url without padding or wrapping. 48 random bytes give a 64-character verifier, 32
     * bytes give a 43-character state, and a 32-byte SHA-256 digest gives a 43-character
     * challenge.
     */
    private fun encoded(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * Returns the stored id, or creates and stores a random UUID (36 characters, which fits the
     * pattern). A stored value that fails the 16–80 character pattern makes require throw and is
     * not replaced.
     */
    private fun deviceId(): String {
        vault.read("deviceId")?.let {
            require(Regex("[a-zA-Z0-9_-]{16,80}").matches(it))
            return it
        }
        val value = UUID.randomUUID().toString()
        vault.write("deviceId", value)
        return value
    }

    private fun request(
        route: String,
        body: JSONObject? = null,
        token: String? = null,
        client: OkHttpClient = http
    ): JSONObject {
        // The route must be an /api/ path with no scheme, backslash or fragment, so origin + route
        // keeps the fixed host.
        require(route.startsWith("/api/") && "://" !in route && '\\' !in route && '#' !in route)
        val builder = Request.Builder()
            .url(origin + route)
            .header("Origin", origin)
            .header("Accept", "application/json")
            .header("User-Agent", "Hub Android/0.4.0-beta.9")
        if (token != null) builder.header("Authorization", "Bearer $token")
        // A body makes this a JSON POST; without one the builder stays a GET.
        if (body != null) builder.post(body.toString().toRequestBody(jsonType))
        client.newCall(builder.build()).execute().use { response ->
            val bytes = ByteArrayOutputStream()
            response.body?.byteStream()?.use {
                val buffer = ByteArray(8192)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    // Reads in 8 KiB chunks and throws once the total would pass 1 MiB (1,048,576
                    // bytes), before any JSON parsing.
                    require(bytes.size() + read <= 1024 * 1024)
                    bytes.write(buffer, 0, read)
                }
            }
            // An empty or non-object body becomes an empty object, which then fails the ok check
            // below.
            val json = try {
                JSONObject(bytes.toString("UTF-8"))
            } catch (_: Exception) {
                JSONObject()
            }
            // Success needs both a 2xx status and "ok": true. A 200 reply without ok still throws,
            // carrying the server error cut to 500 characters or the fixed Portuguese fallback.
            if (!response.isSuccessful || !json.optBoolean("ok")) {
                throw NativeAuthError(
                    response.code,
                    json.optString("error").take(500).ifBlank { "Não foi possível conectar ao servidor. Tente novamente." }
                )
            }
            return json
        }
    }

    /**
     * Checks a token response before storing anything: both token formats, a device id equal to
     * this device's, an account id with an owner or member role, and no pending password change or
     * terms. A failed require throws before the refresh token, account record or cache is written.
     */
    private fun accept(value: JSONObject): JSONObject {
        val access = value.getString("accessToken")
        val refresh = value.getString("refreshToken")
        val device = value.getString("deviceId")
        require(access.matches(Regex("na_[a-zA-Z0-9_-]{43}")))
        require(refresh.matches(Regex("nr_[a-zA-Z0-9_-]{64}")))
        require(device == deviceId())
        val account = value.getJSONObject("account")
        val accountId = account.optString("id")
        require(accountId.matches(Regex("[a-zA-Z0-9_-]{1,80}")) && account.optString("role") in setOf("owner", "member"))
        require(!account.optBoolean("needsPasswordChange") && !account.optBoolean("needsTerms"))
        // Clamps to 1..600 seconds: a missing value (0) becomes 1 and 3600 becomes 600. The local
        // expiry is therefore at most ten minutes ahead.
        val expiresIn = value.optLong("expiresIn", 0).coerceIn(1, 600)
        require(expiresIn * 1000 >= 1000)
        // Quick test sessions keep the refresh token in memory and reset their request id. Regular
        // sessions persist the token and clear refreshRequestId, so the next refresh() draws a new
        // id.
        if (account.optBoolean("isQuickTestAccount")) {
            // A build sem acesso rápido não deve receber sessão de teste de servidor nenhum.
            require(localQuickLogin())
            quickRefreshToken = refresh
            quickRefreshRequestId = null
        } else {
            vault.write("refreshToken", refresh)
            vault.write("refreshRequestId", null)
        }
        records.write("account", account.toString())
        // The cached copy drops the refresh token and adds localAccessExpiresAt; at now =
        // 1,000,000 ms with expiresIn 300 it is 1,000,000 + 300,000 = 1,300,000. Callers get a
        // separate copy, so changing it does not touch cached.
        cached = JSONObject(value.toString()).apply {
            remove("refreshToken")
            put("localAccessExpiresAt", System.currentTimeMillis() + expiresIn * 1000)
        }
        return JSONObject(cached.toString())
    }

    /**
     * Clears the in-memory session, the stored refresh token and request id, and the pending
     * verifier, state and authRequest. The revocation queue and deviceId are left in place.
     */
    private fun expire() {
        cached = null
        quickRefreshToken = null
        quickRefreshRequestId = null
        listOf("refreshToken", "refreshRequestId", "authVerifier", "authState", "authRequest").forEach { vault.write(it, null) }
    }

    private fun refreshToken(): String? = quickRefreshToken ?: vault.read("refreshToken")

    /**
     * Reports only that some refresh token is held; the access token may already have expired.
     */
    @Synchronized
    fun hasSession() = refreshToken() != null

    @Synchronized
    fun loginConfig(): JSONObject = request("/api/auth/config")

    /**
     * Resets the fields before making any calls, so they are cleared even if a call throws. Both
     * calls reuse the old client's cookies, and their errors are ignored.
     */
    private fun discardLogin() {
        val client = loginHttp
        loginHttp = null
        loginUntil = 0
        if (client != null) {
            try { request("/api/auth/mfa/cancel", JSONObject(), client = client) } catch (_: Exception) {}
            try { request("/api/auth/logout", JSONObject(), client = client) } catch (_: Exception) {}
        }
    }

    @Synchronized
    fun cancelLogin() = discardLogin()

    /**
     * Turns a login or MFA response into a session. Accounts that need terms or a password change
     * are sent to the browser. Otherwise begin() starts an authorization, the cookie client
     * approves it, and exchange() redeems the returned code.
     */
    private fun finishLogin(value: JSONObject, resumable: Boolean = true): JSONObject {
        val client = loginHttp
        if (client == null) throw NativeAuthError(401, "Entre novamente.")
        // Returns before the try, so the login client and its deadline survive for verifyLogin().
        if (value.optBoolean("mfaRequired")) return JSONObject().put("mfaRequired", true)
        val account = value.optJSONObject("account")
            ?: throw NativeAuthError(401, "Não foi possível confirmar sua conta.")
        // Returns browserRequired instead of a session, so native login never finishes for an
        // account that still needs terms or a password change.
        if (account.optBoolean("needsTerms") || account.optBoolean("needsPasswordChange")) {
            discardLogin()
            return JSONObject().put("browserRequired", true)
                .put("reason", "Conclua os termos ou a alteração obrigatória de senha no login seguro.")
        }
        try {
            val start = begin(resumable)
            val authorized = request(
                "/api/mobile/auth/authorize",
                JSONObject().put("requestId", start.getString("requestId")).put("approve", true),
                client = client
            )
            val redirect = Uri.parse(authorized.getString("redirectUri"))
            // The redirect must use the app's own scheme with path /callback; for package
            // com.evralin.hub the scheme must be com.evralin.hub.auth.
            require(redirect.scheme == "$packageName.auth" && redirect.path == "/callback")
            return JSONObject().put(
                "session",
                exchange(redirect.getQueryParameter("code").orEmpty(), redirect.getQueryParameter("state").orEmpty())
            )
        } finally {
            // Runs whether the exchange succeeds or throws, so each cookie session serves one
            // authorization attempt.
            discardLogin()
        }
    }

    /**
     * Copies http's settings but adds a private in-memory cookie jar. It registers the client as
     * loginHttp and opens a five-minute window (300,000 ms).
     */
    private fun temporaryLoginClient(quick: Boolean = false): OkHttpClient {
        val jar = object : CookieJar {
            private val cookies = mutableListOf<Cookie>()
            override fun saveFromResponse(url: HttpUrl, values: List<Cookie>) {
                if (!url.toString().startsWith("$origin/")) return
                for (cookie in values) {
                    // A new cookie replaces any earlier one with the same name. An already-expired
                    // cookie only removes the old one.
                    cookies.removeAll { it.name == cookie.name }
                    if (cookie.expiresAt > System.currentTimeMillis()) cookies += cookie
                }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                if (!url.toString().startsWith("$origin/")) return emptyList()
                // In quick mode, matching uses an https copy of the URL, so cookies flagged secure
                // still match.
                val requestUrl = if (quick) url.newBuilder().scheme("https").build() else url
                return cookies.filter { it.matches(requestUrl) && it.expiresAt > System.currentTimeMillis() }
            }
        }
        return http.newBuilder().cookieJar(jar).build().also {
            loginHttp = it
            loginUntil = System.currentTimeMillis() + 5 * 60 * 1000
        }
    }

    @Synchronized
    fun login(email: String, password: String): JSONObject {
        // Longer input throws IllegalArgumentException before any network call.
        require(email.length <= 254 && password.length <= 128)
        discardLogin()
        val config = loginConfig()
        // If the server demands a Turnstile check or bootstrap, native login stops and the caller
        // is told to continue in the browser.
        if (config.optJSONObject("turnstile")?.optBoolean("required") == true || config.optBoolean("bootstrapRequired")) {
            return JSONObject().put("browserRequired", true)
                .put("reason", "Continue no navegador para concluir a verificação de segurança.")
        }
        temporaryLoginClient()
        // Any failure, including a rejected password, discards the cookie client before
        // rethrowing.
        return try {
            finishLogin(request("/api/auth/login", JSONObject().put("email", email).put("password", password), client = loginHttp!!))
        } catch (error: Exception) {
            discardLogin()
            throw error
        }
    }

    /**
     * Proceeds only when localQuickLogin() allows it and no session exists. The reply must flag a
     * quick test account. finishLogin runs with resumable false, so no authRequest is stored.
     */
    @Synchronized
    fun quickLogin(): JSONObject {
        if (!localQuickLogin()) throw NativeAuthError(404, "Acesso de teste indisponível.")
        if (hasSession()) throw NativeAuthError(409, "Saia da conta atual antes de entrar em teste.")
        discardLogin()
        temporaryLoginClient(quick = true)
        return try {
            val account = request(
                "/api/dev-test/quick-login",
                JSONObject().put("platform", "android"),
                client = loginHttp!!
            )
            if (account.optJSONObject("account")?.optBoolean("isQuickTestAccount") != true) {
                throw NativeAuthError(403, "Não foi possível confirmar a conta de teste.")
            }
            val result = finishLogin(account, resumable = false)
            // Also discards the client when finishLogin returned early, for example with
            // mfaRequired, so quick login leaves no pending MFA step.
            discardLogin()
            result
        } catch (error: Throwable) {
            discardLogin()
            throw error
        }
    }

    @Synchronized
    fun verifyLogin(code: String): JSONObject {
        val client = loginHttp
        // Past loginUntil the server login is cancelled and the user must start again; for
        // example, a login begun at 0 ms accepts codes until 300,000 ms.
        if (client == null || System.currentTimeMillis() > loginUntil) {
            discardLogin()
            throw NativeAuthError(401, "A verificação expirou. Entre novamente.")
        }
        require(code.length <= 100)
        return finishLogin(request("/api/auth/mfa/verify", JSONObject().put("code", code), client = client))
    }

    @Synchronized
    fun clear() {
        // Unlike expire() alone, this also wipes the local records.
        expire()
        records.clearRecords()
    }

    @Synchronized
    fun currentEnvelope() = cached?.let { JSONObject(it.toString()) }

    /**
     * Starts a PKCE-style authorization. The random verifier and state are stored in the vault;
     * only the SHA-256 challenge and the state go to the server.
     */
    fun begin(resumable: Boolean = true): JSONObject {
        synchronized(this) {
            val bytes = ByteArray(48).also { SecureRandom().nextBytes(it) }
            val verifier = encoded(bytes)
            val challenge = encoded(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
            val state = encoded(ByteArray(32).also { SecureRandom().nextBytes(it) })
            vault.write("authVerifier", verifier)
            vault.write("authState", state)
            // The subject is the literal "production", so the else branch supplies "android".
            val client = when ("production") {
                "qa" -> "androidQa"
                "development" -> "androidDev"
                else -> "android"
            }
            val started = request(
                "/api/mobile/auth/start",
                JSONObject().put("codeChallenge", challenge).put("state", state).put("client", client)
            )
            val url = started.optString("authorizeUrl")
            // Anything other than this origin's /mobile/authorize with a 43-character request id
            // throws. By then the verifier and state are already stored.
            require(url.matches(Regex(Regex.escape(origin) + "/mobile/authorize\\?request=[a-zA-Z0-9_-]{43}")))
            // The request id is kept only when resumable is true and the server asks for proof
            // completion; resumeAuthorization() needs it later.
            vault.write(
                "authRequest",
                if (resumable && started.optBoolean("proofCompletion")) started.getString("requestId") else null
            )
            return started
        }
    }

    fun exchange(code: String, state: String): JSONObject {
        synchronized(this) {
            // The state must equal the one saved by begin(), and the code must be 43 URL-safe
            // characters.
            if (!code.matches(Regex("[a-zA-Z0-9_-]{43}")) || state != vault.read("authState")) {
                throw NativeAuthError(401, "Esta conexão não corresponde ao login iniciado. Abra o login novamente.")
            }
            val verifier = vault.read("authVerifier")
                ?: throw NativeAuthError(401, "A conexão expirou. Abra o login novamente.")
            val value = accept(
                request(
                    "/api/mobile/auth/token",
                    JSONObject().put("code", code).put("codeVerifier", verifier).put("deviceId", deviceId())
                )
            )
            // Runs only after accept() succeeds, so a failed exchange leaves the verifier and
            // state in place for another attempt.
            vault.write("authVerifier", null)
            vault.write("authState", null)
            vault.write("authRequest", null)
            return value
        }
    }

    /**
     * Polls for an authorization completed outside the app. It returns pending false when a
     * session exists or the request id or verifier is missing. A pending reply is passed through
     * unchanged; otherwise the tokens are accepted and the stored values cleared.
     */
    fun resumeAuthorization(): JSONObject {
        synchronized(this) {
            if (hasSession()) return JSONObject().put("pending", false)
            val requestId = vault.read("authRequest") ?: return JSONObject().put("pending", false)
            val verifier = vault.read("authVerifier") ?: return JSONObject().put("pending", false)
            val completed = request(
                "/api/mobile/auth/complete",
                JSONObject().put("requestId", requestId).put("codeVerifier", verifier).put("deviceId", deviceId())
            )
            if (completed.optBoolean("pending")) return completed
            val session = accept(completed)
            vault.write("authVerifier", null)
            vault.write("authState", null)
            vault.write("authRequest", null)
            return JSONObject().put("session", session)
        }
    }

    fun refresh(force: Boolean = false): JSONObject {
        synchronized(this) {
            val current = cached
            // Reuses the cache while more than 45 seconds remain; with expiry 1,300,000 ms it is
            // reused while now < 1,255,000.
            if (!force && current != null && current.optLong("localAccessExpiresAt") > System.currentTimeMillis() + 45_000) {
                return JSONObject(current.toString())
            }
            val refreshToken = refreshToken() ?: throw NativeAuthError(401, "Entre na sua conta para continuar.")
            // The same request id is resent on every retry until accept() clears it, whether the
            // id lives in memory or in the vault.
            val requestId = if (quickRefreshToken != null) {
                quickRefreshRequestId ?: UUID.randomUUID().toString().also { quickRefreshRequestId = it }
            } else {
                vault.read("refreshRequestId") ?: UUID.randomUUID().toString().also { vault.write("refreshRequestId", it) }
            }
            return try {
                accept(
                    request(
                        "/api/mobile/auth/refresh",
                        JSONObject()
                            .put("refreshToken", refreshToken)
                            .put("deviceId", deviceId())
                            .put("requestId", requestId)
                    )
                )
            } catch (failure: NativeAuthError) {
                // Only a 401 ends the session locally. Other failures keep the refresh token for a
                // later attempt.
                if (failure.status == 401) expire()
                throw failure
            }
        }
    }

    fun authorized(route: String, body: JSONObject? = null): JSONObject {
        synchronized(this) {
            // Only chat, mobile and three session routes may carry the access token.
            val allowed = route.startsWith("/api/chat/") || route.startsWith("/api/mobile/") ||
                route in setOf("/api/auth/session", "/api/auth/sessions", "/api/auth/revoke-session")
            require(allowed)
            val token = refresh().getString("accessToken")
            return try {
                request(route, body, token)
            } catch (failure: NativeAuthError) {
                // After a 401, one forced refresh and one retry follow. A second 401 propagates,
                // and a 401 from the refresh itself expires the session.
                if (failure.status != 401) throw failure
                request(route, body, refresh(force = true).getString("accessToken"))
            }
        }
    }

    /**
     * Not locked as a whole: the lock is taken only inside refresh(), and the upload is sent
     * outside it.
     */
    fun upload(route: String, file: File, mime: String, name: String): JSONObject {
        require(route.matches(Regex("/api/chat/(conversations/[a-zA-Z0-9_%:-]+/attachments|groups/[a-zA-Z0-9_-]+/image)")))
        // Accepts 1 byte to 8 MiB (8,388,608 bytes). A zero-length file fails this check.
        require(file.length() in 1..8_388_608)
        fun send(token: String): JSONObject {
            val request = Request.Builder()
                .url(origin + route)
                .header("Origin", origin)
                .header("Authorization", "Bearer $token")
                .header("X-File-Name", URLEncoder.encode(name.take(100), "UTF-8").replace("+", "%20"))
                .post(file.asRequestBody(mime.toMediaType()))
                .build()
            http.newCall(request).execute().use { response ->
                val bytes = response.body?.bytes() ?: ByteArray(0)
                // The whole reply is read into memory before the 64 KiB limit is checked.
                require(bytes.size <= 65536)
                val body = runCatching { JSONObject(String(bytes)) }.getOrDefault(JSONObject())
                if (!response.isSuccessful || !body.optBoolean("ok")) {
                    throw NativeAuthError(response.code, body.optString("error", "Não foi possível enviar o arquivo.").take(500))
                }
                return body
            }
        }
        // The same single retry after a forced refresh as in authorized().
        return try {
            send(refresh().getString("accessToken"))
        } catch (failure: NativeAuthError) {
            if (failure.status != 401) throw failure
            send(refresh(force = true).getString("accessToken"))
        }
    }

    /** Baixa apenas anexos e imagens do chat com tipos permitidos, até 8 MiB. */
    fun download(route: String, destination: File): String {
        // Accepts keyed attachment routes and hub-images paths only.
        require(route.matches(Regex("/api/chat/(attachments/[a-zA-Z0-9_-]+\\?key=[a-zA-Z0-9_%:-]+|hub-images/[a-zA-Z0-9_-]+/[a-zA-Z0-9_-]+)")))
        fun receive(token: String): String {
            val request = Request.Builder()
                .url(origin + route)
                .header("Authorization", "Bearer $token")
                .header("Origin", origin)
                .build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw NativeAuthError(response.code, "O anexo não está disponível. Confira sua conexão e seu acesso à conversa.")
                }
                // Drops any parameters such as charset. The default application/octet-stream is
                // not in the allowed set, so a reply without Content-Type throws.
                val mime = response.header("Content-Type", "application/octet-stream")!!
                    .substringBefore(';')
                require(
                    mime in setOf(
                        "image/webp", "image/png", "image/jpeg", "image/gif",
                        "video/mp4", "audio/webm", "audio/mp4",
                        "application/pdf", "text/plain"
                    )
                )
                var total = 0
                response.body!!.byteStream().use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The limit is checked per chunk, so a body too large throws after the
                            // earlier chunks have already been written to destination.
                            require(total <= 8_388_608)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                return mime
            }
        }
        return try {
            receive(refresh().getString("accessToken"))
        } catch (failure: NativeAuthError) {
            if (failure.status != 401) throw failure
            receive(refresh(force = true).getString("accessToken"))
        }
    }

    fun flushRevocations() {
        synchronized(this) {
            // Unreadable queue JSON is treated as an empty queue.
            val queue = runCatching { JSONArray(vault.read("pendingRevocations") ?: "[]") }.getOrDefault(JSONArray())
            val next = JSONArray()
            // Após a primeira falha, os itens restantes ficam na fila sem nova tentativa.
            var failed = false
            for (index in 0 until queue.length()) {
                val item = queue.getJSONObject(index)
                if (failed) {
                    next.put(item)
                    continue
                }
                try {
                    request("/api/mobile/auth/revoke", item)
                } catch (_: Exception) {
                    next.put(item)
                    failed = true
                }
            }
            // Writes back only the unsent items, in their original order, or null when every item
            // was sent.
            vault.write("pendingRevocations", if (next.length() == 0) null else next.toString())
        }
    }

    @Synchronized
    fun logout() {
        // Stops the call service and disables push before any session state is cleared.
        ActiveCallService.stop(appContext)
        EvralinPush.disable(appContext)
        refreshToken()?.let { token ->
            val queue = runCatching { JSONArray(vault.read("pendingRevocations") ?: "[]") }.getOrDefault(JSONArray())
            val bounded = JSONArray()
            // Keeps at most the 19 newest queued entries, so the queue holds at most 20 with the
            // new one. For example, 25 queued entries keep indices 6 to 24.
            for (index in (queue.length() - 19).coerceAtLeast(0) until queue.length()) bounded.put(queue.getJSONObject(index))
            bounded.put(JSONObject().put("refreshToken", token).put("deviceId", deviceId()))
            // The revocation is queued before expire() clears the token, so it survives a failed
            // flush.
            vault.write("pendingRevocations", bounded.toString())
        }
        expire()
        records.clearRecords()
        flushRevocations()
    }

    /**
     * Returns false, so quickLogin() throws 404 and accept() rejects any quick test account.
     */
    private fun localQuickLogin(): Boolean = false
}
