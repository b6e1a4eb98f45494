/*
 * Drives the sign-in and session calls of the EvralinPlatform module against the hub. It covers
 * the browser flow (begin, approve, then exchange or resume), password sign-in with and without a
 * second factor, and session refresh, retry and revocation. Failures come back as a code on the
 * call result, with HTTP statuses as HTTP_ followed by the number. Successes are JSON strings that
 * json() parses. The hub's approve, expireAccessTokens, hasRefreshToken and down play the browser
 * and the server's side between calls.
 */
package com.evralin.hub

import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val host = freshHost()

    /**
     * The cast expects a string value, so calls that should fail go through host.call and check
     * code instead.
     */
    private fun json(method: String, vararg args: Any?) = JSONObject(host.call("EvralinPlatform", method, *args).value as String)

    @Test fun browserSignIn() {
        val email = newAccount()
        val started = json("beginAuthorization")
        // approve plays the browser: it returns the app's callback link carrying the one-time code
        // and the state.
        val callback = Uri.parse(hub.approve(started.getString("requestId"), email))
        val code = callback.getQueryParameter("code")
        // A wrong state is refused before the code is spent: the next line exchanges the same code
        // successfully.
        assertEquals("HTTP_401", host.call("EvralinPlatform", "exchangeAuthorization", code, "another-state").code)
        val session = json("exchangeAuthorization", code, callback.getQueryParameter("state"))
        assertTrue(session.getString("accessToken").startsWith("na_"))
        assertEquals(email, session.getJSONObject("account").getString("email"))
        assertTrue(session.getLong("localAccessExpiresAt") > System.currentTimeMillis())
        // The refresh token is never handed to JS in the session object; it stays in credential
        // storage, where getCredential reads it later in this file.
        assertEquals(null, session.opt("refreshToken"))
    }

    @Test fun resumeCompletesAnApprovedRequest() {
        val email = newAccount()
        // Resume reports not pending before any begin and pending until approval. After approval,
        // it finishes the exchange itself and returns the session.
        assertEquals(false, json("resumeAuthorization").getBoolean("pending"))
        val started = json("beginAuthorization")
        assertEquals(true, json("resumeAuthorization").getBoolean("pending"))
        hub.approve(started.getString("requestId"), email)
        assertEquals(email, json("resumeAuthorization").getJSONObject("session").getJSONObject("account").getString("email"))
    }

    @Test fun passwordSignIn() {
        assertEquals(false, json("loginConfiguration").getBoolean("bootstrapRequired"))
        val email = newAccount()
        assertEquals("HTTP_401", host.call("EvralinPlatform", "loginWithPassword", email, "errada").code)
        assertEquals(email, host.signIn(email).getJSONObject("account").getString("email"))
        // quickTestLogin is refused with HTTP_404 here.
        assertEquals("HTTP_404", host.call("EvralinPlatform", "quickTestLogin").code)
    }

    @Test fun passwordSignInWithSecondFactor() {
        // Because this account has a second-factor code, login answers mfaRequired instead of a
        // session.
        val email = newAccount(mfaCode = "482913")
        assertEquals(true, json("loginWithPassword", email, "senha-forte").getBoolean("mfaRequired"))
        // A wrong code gives HTTP_401 but keeps the pending login, because the right code on the
        // next line still succeeds.
        assertEquals("HTTP_401", host.call("EvralinPlatform", "verifyPasswordLogin", "000000").code)
        assertEquals(email, json("verifyPasswordLogin", "482913").getJSONObject("session").getJSONObject("account").getString("email"))
        json("loginWithPassword", email, "senha-forte")
        // Cancelling drops the pending login, so the code that worked before is now refused.
        assertEquals(null, host.call("EvralinPlatform", "cancelPasswordLogin").code)
        assertEquals("HTTP_401", host.call("EvralinPlatform", "verifyPasswordLogin", "482913").code)
    }

    @Test fun sessionRefreshesRetriesAndRevokes() {
        val first = host.signIn()
        val email = first.getJSONObject("account").getString("email")
        // Only access tokens stop working. requestApi refreshes, retries, and returns both the
        // result and the new session.
        hub.expireAccessTokens()
        val answer = json("requestApi", "/api/auth/session", null)
        assertEquals(email, answer.getJSONObject("result").getJSONObject("account").getString("email"))
        assertNotEquals(first.getString("accessToken"), answer.getJSONObject("session").getString("accessToken"))
        val before = host.call("EvralinPlatform", "getCredential", "refreshToken").value as String
        // A forced refresh rotates the token: the hub forgets the old refresh token and knows the
        // new one.
        json("refreshSession", true)
        val refresh = host.call("EvralinPlatform", "getCredential", "refreshToken").value as String
        assertTrue(!hub.hasRefreshToken(before) && hub.hasRefreshToken(refresh))
        // While the hub is down, logout still succeeds locally and the refresh token stays live on
        // the hub. The HTTP_401 that follows, rather than the down hub's 503, comes from the
        // missing local session.
        hub.down = true
        assertEquals(null, host.call("EvralinPlatform", "logoutSession").code)
        assertTrue(hub.hasRefreshToken(refresh))
        assertEquals("HTTP_401", host.call("EvralinPlatform", "requestApi", "/api/auth/session", null).code)
        hub.down = false
        // Once the hub is back, flushing sends the queued revocation and then empties the
        // pendingRevocations credential.
        assertEquals(null, host.call("EvralinPlatform", "flushSessionRevocations").code)
        assertTrue(!hub.hasRefreshToken(refresh))
        assertEquals(null, host.call("EvralinPlatform", "getCredential", "pendingRevocations").value)
    }
}
