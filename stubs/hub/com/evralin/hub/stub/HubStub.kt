// Stand-in for the hub server at https://hub.example, which cannot be had here: the routes the app calls, doing their work in memory.
package com.evralin.hub.stub

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Serves https://hub.example on 127.0.0.1:443: the test JVM's hosts file (stubs/hub/hosts) sends
 * hub.example there, and start() makes the JVM trust the stand-in's certificate. Sign-in follows
 * the PKCE S256 flow with one-time codes; sessions rotate on refresh and end on revoke; push
 * tokens and attachments are kept per device and per key.
 */
class HubStub private constructor() : Dispatcher() {
    companion object {
        val shared: HubStub by lazy { HubStub().apply { start() } }
        private val random = SecureRandom()
        private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes)
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    }

    private class Refusal(val status: Int, message: String) : Exception(message)
    private class Account(val id: String, val email: String, val password: String, val mfaCode: String?)
    private class Login(val account: Account, var verified: Boolean)
    private class AuthRequest(val challenge: String, val state: String, var account: Account? = null, var code: String? = null)
    private class Session(val account: Account, val device: String, val access: String, val refresh: String, val until: Long)
    private class Stored(val bytes: ByteArray, val mime: String)

    val server = MockWebServer().also { it.dispatcher = this }
    /** While true every route answers 503, as a hub that is down. */
    @Volatile var down = false
    /** The push token registered for each device id. */
    val pushTokens = mutableMapOf<String, String>()
    private val accounts = mutableMapOf<String, Account>()
    private val logins = mutableMapOf<String, Login>()
    private val requests = mutableMapOf<String, AuthRequest>()
    private val byAccess = mutableMapOf<String, Session>()
    private val byRefresh = mutableMapOf<String, Session>()
    private val refreshAnswers = mutableMapOf<String, JSONObject>()
    private val files = mutableMapOf<String, Stored>()

    private fun start() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("hub.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("hub.example", certificate.certificate) }
        val file = File.createTempFile("hub-example", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "hub-stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "hub-stand-in")
    }

    @Synchronized fun addAccount(email: String, password: String, mfaCode: String? = null) {
        accounts[email] = Account("acct-${token(9)}", email, password, mfaCode)
    }

    /** The browser's part: the signed-in user approves the request; gives the app's callback link. */
    @Synchronized fun approve(requestId: String, email: String) = approve(requests.getValue(requestId), accounts.getValue(email))

    /** Access tokens stop working at once, as when they expire; refresh tokens still do. */
    @Synchronized fun expireAccessTokens() = byAccess.clear()

    @Synchronized fun hasRefreshToken(refresh: String) = refresh in byRefresh

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        if (down) return answer(503, JSONObject().put("ok", false).put("error", "O hub está fora do ar."))
        val body = request.body.readByteArray()
        val json = runCatching { JSONObject(String(body)) }.getOrDefault(JSONObject())
        return try {
            route(request, request.requestUrl!!.encodedPath, json, body)
        } catch (refusal: Refusal) {
            answer(refusal.status, JSONObject().put("ok", false).put("error", refusal.message))
        }
    }

    private fun answer(status: Int, json: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun ok(json: JSONObject = JSONObject()) = answer(200, json.put("ok", true))

    private fun refuse(status: Int, message: String): Nothing = throw Refusal(status, message)

    private fun accountJson(account: Account) = JSONObject().put("id", account.id).put("email", account.email)
        .put("role", "member").put("needsPasswordChange", false).put("needsTerms", false)

    private fun login(request: RecordedRequest, verified: Boolean = true): Pair<String, Login> {
        val cookie = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("hub_login=") }?.substringAfter('=')
        val login = logins[cookie] ?: refuse(401, "Entre novamente.")
        if (login.verified != verified) refuse(401, "Entre novamente.")
        return cookie!! to login
    }

    private fun approve(request: AuthRequest, account: Account): String {
        val code = token(32)
        request.account = account
        request.code = code
        return "com.evralin.hub.auth:/callback?code=$code&state=${request.state}"
    }

    private fun issue(account: Account, device: String): JSONObject {
        if (!device.matches(Regex("[a-zA-Z0-9_-]{16,80}"))) refuse(400, "Aparelho inválido.")
        val session = Session(account, device, "na_${token(32)}", "nr_${token(48)}", System.currentTimeMillis() + 600_000)
        byAccess[session.access] = session
        byRefresh[session.refresh] = session
        return JSONObject().put("ok", true).put("accessToken", session.access).put("refreshToken", session.refresh)
            .put("deviceId", device).put("expiresIn", 600).put("account", accountJson(account))
    }

    /** Finds the request that a verifier proves, and ends it: a code or request serves once. */
    private fun redeem(id: String?, verifier: String): AuthRequest {
        val request = requests[id] ?: refuse(401, "Código inválido ou já usado.")
        if (s256(verifier) != request.challenge) refuse(401, "A verificação PKCE falhou.")
        requests.remove(id)
        return request
    }

    private fun route(request: RecordedRequest, path: String, json: JSONObject, body: ByteArray): MockResponse = when (path) {
        "/api/auth/config" -> ok(JSONObject().put("turnstile", JSONObject().put("required", false)).put("bootstrapRequired", false))
        "/api/auth/login" -> {
            val account = accounts[json.optString("email")]?.takeIf { it.password == json.optString("password") }
                ?: refuse(401, "E-mail ou senha incorretos.")
            val cookie = token(32)
            logins[cookie] = Login(account, account.mfaCode == null)
            val result = if (account.mfaCode != null) JSONObject().put("mfaRequired", true) else JSONObject().put("account", accountJson(account))
            ok(result).setHeader("Set-Cookie", "hub_login=$cookie; Path=/; Secure; HttpOnly; Max-Age=600")
        }
        "/api/auth/mfa/verify" -> {
            val (_, login) = login(request, verified = false)
            if (json.optString("code") != login.account.mfaCode) refuse(401, "Código inválido.")
            login.verified = true
            ok(JSONObject().put("account", accountJson(login.account)))
        }
        "/api/auth/mfa/cancel" -> { runCatching { logins.remove(login(request, verified = false).first) }; ok() }
        "/api/auth/logout" -> { runCatching { logins.remove(login(request).first) }; ok() }
        "/api/mobile/auth/start" -> {
            val challenge = json.optString("codeChallenge")
            val state = json.optString("state")
            if (!challenge.matches(Regex("[a-zA-Z0-9_-]{43}")) || state.isBlank() || json.optString("client") !in setOf("android", "androidQa", "androidDev"))
                refuse(400, "Pedido de login inválido.")
            val id = token(32)
            requests[id] = AuthRequest(challenge, state)
            ok(JSONObject().put("requestId", id).put("authorizeUrl", "https://hub.example/mobile/authorize?request=$id").put("proofCompletion", true))
        }
        "/api/mobile/auth/authorize" -> {
            val (_, login) = login(request)
            val pending = requests[json.optString("requestId")] ?: refuse(404, "Pedido de login não encontrado.")
            if (!json.optBoolean("approve")) refuse(403, "Login recusado.")
            ok(JSONObject().put("redirectUri", approve(pending, login.account)))
        }
        "/api/mobile/auth/token" -> {
            val code = json.optString("code")
            val id = requests.entries.firstOrNull { it.value.code == code }?.key
            issue(redeem(id, json.optString("codeVerifier")).account!!, json.optString("deviceId")).let { answer(200, it) }
        }
        "/api/mobile/auth/complete" -> {
            val id = json.optString("requestId")
            if (requests[id]?.account == null && id in requests) ok(JSONObject().put("pending", true))
            else answer(200, issue(redeem(id, json.optString("codeVerifier")).account!!, json.optString("deviceId")))
        }
        "/api/mobile/auth/refresh" -> {
            val refresh = json.optString("refreshToken")
            val key = refresh + "|" + json.optString("requestId")
            val answer = refreshAnswers[key] ?: run {
                val session = byRefresh[refresh]?.takeIf { it.device == json.optString("deviceId") }
                    ?: refuse(401, "Sessão encerrada. Entre novamente.")
                byRefresh.remove(refresh)
                byAccess.remove(session.access)
                issue(session.account, session.device).also { refreshAnswers[key] = it }
            }
            answer(200, answer)
        }
        "/api/mobile/auth/revoke" -> {
            byRefresh[json.optString("refreshToken")]?.takeIf { it.device == json.optString("deviceId") }?.let {
                byRefresh.remove(it.refresh)
                byAccess.remove(it.access)
            }
            ok()
        }
        else -> authorized(request, path, json, body)
    }

    private fun authorized(request: RecordedRequest, path: String, json: JSONObject, body: ByteArray): MockResponse {
        val session = byAccess[request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")]
            ?.takeIf { it.until > System.currentTimeMillis() } ?: refuse(401, "Sessão expirada.")
        val upload = Regex("/api/chat/(conversations/[^/]+/attachments|groups/([a-zA-Z0-9_-]+)/image)").matchEntire(path)
        return when {
            path == "/api/auth/session" -> ok(JSONObject().put("account", accountJson(session.account)).put("deviceId", session.device))
            path == "/api/chat/push/register" -> {
                val token = json.optString("token").ifBlank { refuse(400, "Token de push ausente.") }
                pushTokens[session.device] = token
                ok()
            }
            path == "/api/chat/push/unregister" -> { pushTokens.remove(session.device); ok() }
            upload != null && request.method == "POST" -> {
                val mime = request.getHeader("Content-Type").orEmpty().substringBefore(';')
                if (body.isEmpty() || body.size > 8_388_608) refuse(413, "Arquivo vazio ou grande demais.")
                val id = token(12)
                val group = upload.groupValues[2]
                val route = if (group.isEmpty()) "/api/chat/attachments/$id?key=${token(16)}" else "/api/chat/hub-images/$group/$id"
                files[route] = Stored(body, mime)
                val name = URLDecoder.decode(request.getHeader("X-File-Name").orEmpty(), "UTF-8")
                ok(JSONObject().put("id", id).put("url", route).put("name", name).put("mime", mime).put("bytes", body.size))
            }
            else -> {
                val stored = files[request.path] ?: refuse(404, "Não encontrado.")
                MockResponse().setHeader("Content-Type", stored.mime).setBody(Buffer().write(stored.bytes))
            }
        }
    }
}
