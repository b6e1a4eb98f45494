/*
 * Exposes preferences, credential and record storage, hashing, PKCE generation, clipboard, sign-in
 * and session calls, push and call control to React Native JavaScript as promise methods. Most
 * promise methods hand their work to one single-thread executor, so calls run one at a time in
 * arrival order off the bridge thread; enablePush instead settles from its own callback. task
 * reports every failure as a storage error, while sessionTask maps auth, network and other
 * failures to distinct codes. Session results come back as JSON text, and invalidate closes the
 * record store after queued work.
 */
package com.evralin.hub

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets.US_ASCII
import kotlin.text.Charsets.UTF_8

class EvralinPlatformModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private val vault = CredentialVault(context)
    private val records = LocalRecords(context)
    private val sessions = NativeSessionTransport.get(context)
    private val preferences = context.getSharedPreferences("evralin.chat.preferences.v1", Context.MODE_PRIVATE)
    /**
     * One worker thread serialises every task and sessionTask body, so a setRecord followed by
     * getRecord from JS reads the value just written.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    override fun getName() = "EvralinPlatform"
    /**
     * authRedirectUri is built from the package name: a package "com.evralin.hub" gives
     * "com.evralin.hub.auth:/callback".
     */
    override fun getConstants(): Map<String, Any> = mapOf(
        "origin" to "https://app.example",
        "channel" to "production",
        "navigationPreview" to false,
        "version" to "0.4.0-beta.9",
        "versionCode" to 414,
        "buildDate" to "2026-11-05",
        "foundation" to false,
        "authRedirectUri" to "${reactApplicationContext.packageName}.auth:/callback",
    )

    private fun task(promise: Promise, action: () -> Any?) {
        // Any exception, including the require and check failures in the methods below, rejects
        // with the same code and Portuguese message, so callers cannot tell a bad argument from a
        // storage fault.
        work.execute { try { promise.resolve(action()) } catch (_: Exception) { promise.reject("STORAGE_UNAVAILABLE", "Não foi possível acessar o armazenamento seguro.") } }
    }
    private fun sessionTask(promise: Promise, action: () -> Any?) {
        // Catch clauses are tried in order: a NativeAuthError with status 401 becomes code
        // HTTP_401 with the error's own message; an IOException becomes NETWORK_ERROR; anything
        // else, including failed require checks and JSON parse errors, becomes
        // SESSION_UNAVAILABLE.
        work.execute { try { promise.resolve(action()) } catch (error: NativeAuthError) { promise.reject("HTTP_${error.status}", error.message) }
            catch (_: IOException) { promise.reject("NETWORK_ERROR", "Não foi possível conectar. Confira a conexão e tente novamente.") }
            catch (_: Exception) { promise.reject("SESSION_UNAVAILABLE", "Não foi possível recuperar sua sessão com segurança. Tente novamente.") } }
    }

    @ReactMethod fun getPreference(name: String, promise: Promise) = task(promise) {
        // Only the theme key is readable; any other name rejects as STORAGE_UNAVAILABLE, and an
        // unset theme resolves null.
        if (name != "theme") throw IllegalArgumentException("Unsupported preference")
        preferences.getString(name, null)
    }
    @ReactMethod fun setPreference(name: String, value: String?, promise: Promise) = task(promise) {
        // && binds tighter than ||: the name must be theme, and a non-null value must be one of
        // the three listed themes; null is accepted and means remove.
        if (name != "theme" || value != null && !setOf("original", "messenger-green", "graphite").contains(value)) throw IllegalArgumentException("Unsupported preference")
        // commit() writes synchronously and returns false on failure; check turns false into an
        // exception so the promise rejects instead of resolving.
        check(if (value == null) preferences.edit().remove(name).commit() else preferences.edit().putString(name, value).commit())
        null
    }
    @ReactMethod fun getCredential(name: String, promise: Promise) = task(promise) { vault.read(name) }
    @ReactMethod fun setCredential(name: String, value: String?, promise: Promise) = task(promise) { vault.write(name, value); null }
    @ReactMethod fun clearCredentials(promise: Promise) = task(promise) { sessions.clear(); null }
    @ReactMethod fun getRecord(name: String, promise: Promise) = task(promise) { records.read(name) }
    @ReactMethod fun setRecord(name: String, value: String?, promise: Promise) = task(promise) { records.write(name, value); null }
    @ReactMethod fun clearRecords(promise: Promise) = task(promise) { records.clearRecords(); null }

    @ReactMethod fun randomId(promise: Promise) = task(promise) { UUID.randomUUID().toString() }
    @ReactMethod fun sha256(value: String, promise: Promise) = task(promise) {
        // Input is capped at 4,096 characters; output is lowercase hex, two digits per byte, so
        // always 64 characters.
        require(value.length <= 4_096)
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(UTF_8)).joinToString("") { "%02x".format(it) }
    }
    @ReactMethod fun createPkce(promise: Promise) = task(promise) {
        // 48 random bytes encode to a 64-character unpadded URL-safe verifier.
        val random = SecureRandom(); val verifierBytes = ByteArray(48); random.nextBytes(verifierBytes)
        val verifier = Base64.encodeToString(verifierBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The challenge is the SHA-256 of the verifier's ASCII text: 32 bytes, encoded to 43
        // characters.
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(US_ASCII)), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // A separate 32-byte random state, also 43 characters, is returned alongside the verifier
        // and challenge.
        val state = ByteArray(32).also(random::nextBytes).let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        Arguments.createMap().apply { putString("codeVerifier", verifier); putString("codeChallenge", challenge); putString("state", state) }
    }
    @ReactMethod fun copyText(value: String, promise: Promise) = task(promise) {
        // Text over 16,000 characters is rejected before the clipboard is touched.
        require(value.length <= 16_000)
        (reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("EVRALIN", value))
        null
    }
    /**
     * Session methods resolve JSON text via toString(), so JS must parse it; void operations
     * resolve null.
     */
    @ReactMethod fun beginAuthorization(promise: Promise) = sessionTask(promise) { sessions.begin().toString() }
    @ReactMethod fun resumeAuthorization(promise: Promise) = sessionTask(promise) { sessions.resumeAuthorization().toString() }
    @ReactMethod fun loginConfiguration(promise: Promise) = sessionTask(promise) { sessions.loginConfig().toString() }
    @ReactMethod fun quickTestLogin(promise: Promise) = sessionTask(promise) { sessions.quickLogin().toString() }
    @ReactMethod fun loginWithPassword(email: String, password: String, promise: Promise) = sessionTask(promise) { sessions.login(email, password).toString() }
    @ReactMethod fun verifyPasswordLogin(code: String, promise: Promise) = sessionTask(promise) { sessions.verifyLogin(code).toString() }
    @ReactMethod fun cancelPasswordLogin(promise: Promise) = sessionTask(promise) { sessions.cancelLogin(); null }
    @ReactMethod fun exchangeAuthorization(code: String, state: String, promise: Promise) = sessionTask(promise) { sessions.exchange(code, state).toString() }
    @ReactMethod fun refreshSession(force: Boolean, promise: Promise) = sessionTask(promise) { sessions.refresh(force).toString() }
    @ReactMethod fun logoutSession(promise: Promise) = sessionTask(promise) { sessions.logout(); null }
    @ReactMethod fun flushSessionRevocations(promise: Promise) = sessionTask(promise) { sessions.flushRevocations(); null }
    @ReactMethod fun requestApi(route: String, body: String?, promise: Promise) = sessionTask(promise) {
        // A non-null body is parsed first; malformed JSON throws and rejects as
        // SESSION_UNAVAILABLE before any request is made.
        val result = sessions.authorized(route, body?.let(::JSONObject))
        // The current envelope is returned with the result so JS picks up any session change made
        // while authorizing the request.
        JSONObject().put("result", result).put("session", sessions.currentEnvelope()).toString()
    }

    @ReactMethod fun pushState(promise: Promise) = task(promise) {
        JSONObject().put("configured", EvralinPush.configured()).put("enabled", EvralinPush.enabled(reactApplicationContext)).put("granted", EvralinPush.granted(reactApplicationContext)).toString()
    }
    /**
     * Not run on the executor: the promise resolves true or rejects with PUSH_REGISTER from
     * EvralinPush.enable's callback.
     */
    @ReactMethod fun enablePush(promise: Promise) = EvralinPush.enable(reactApplicationContext) { granted ->
        if (granted) promise.resolve(true) else promise.reject("PUSH_REGISTER", "Não foi possível registrar as notificações. Confira a conexão e tente novamente.")
    }
    @ReactMethod fun disablePush(promise: Promise) = sessionTask(promise) {
        // Push is disabled locally first; the server unregister runs only when a session exists,
        // and its failure rejects after the local disable has already happened.
        EvralinPush.disable(reactApplicationContext)
        if (sessions.hasSession()) sessions.authorized("/api/chat/push/unregister", JSONObject())
        null
    }
    @ReactMethod fun syncPush(promise: Promise) = task(promise) { EvralinPush.sync(reactApplicationContext); null }
    @ReactMethod fun beginCall(id: String, promise: Promise) = sessionTask(promise) {
        // The id must be 1–80 letters, digits, _ or -, a session must exist and the current
        // activity must have window focus; each failed require rejects as SESSION_UNAVAILABLE.
        require(id.matches(Regex("[a-zA-Z0-9_-]{1,80}")) && sessions.hasSession() && reactApplicationContext.currentActivity?.hasWindowFocus() == true)
        require(reactApplicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        // Only one call may be active; starting the already-active id again passes this check.
        require(ActiveCallService.activeId == null || ActiveCallService.activeId == id)
        reactApplicationContext.startForegroundService(Intent(reactApplicationContext, ActiveCallService::class.java).putExtra("id", id))
        null
    }
    @ReactMethod fun endCall(id: String, promise: Promise) = task(promise) { ActiveCallService.stop(reactApplicationContext, id); null }
    /**
     * Listener registration calls are accepted and ignored.
     */
    @ReactMethod fun addListener(name: String) = Unit
    @ReactMethod fun removeListeners(count: Double) = Unit
    /**
     * close is queued before shutdown, so it runs after pending tasks; shutdown then refuses new
     * work.
     */
    override fun invalidate() { work.execute { records.close() }; work.shutdown(); super.invalidate() }
}
