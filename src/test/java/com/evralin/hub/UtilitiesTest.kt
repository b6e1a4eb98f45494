/*
 * Checks the module's stateless helpers (constants, random ids, hashing, PKCE and the clipboard)
 * against what the JS side expects, and that over-long input is refused.
 */
package com.evralin.hub

import android.content.ClipboardManager
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val host = freshHost()

    @Test fun utilitiesAnswerAsJsExpects() {
        // Constants are read from the module object directly, not through a call.
        val constants = (host.modules.getValue("EvralinPlatform") as EvralinPlatformModule).constants
        assertEquals("com.evralin.hub.auth:/callback", constants["authRedirectUri"])
        assertEquals("0.4.0-beta.9", constants["version"])
        val id = host.call("EvralinPlatform", "randomId").value as String
        // 36 is the length of a hyphenated UUID string; only the length and that two ids differ
        // are checked.
        assertEquals(36, id.length)
        assertNotEquals(id, host.call("EvralinPlatform", "randomId").value)
        // The expected value is the SHA-256 of abc as 64 lowercase hex characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", host.call("EvralinPlatform", "sha256", "abc").value)
        val pkce = host.call("EvralinPlatform", "createPkce").value as ReadableMap
        val verifier = pkce.getString("codeVerifier")!!
        assertEquals(64, verifier.length)
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
        // The challenge must be the S256 form: the unpadded base64url of the verifier's SHA-256,
        // where a 32-byte digest gives 43 characters.
        assertEquals(Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), pkce.getString("codeChallenge"))
        assertEquals(43, pkce.getString("state")!!.length)
        // copyText resolves with null on success.
        assertEquals(null, host.call("EvralinPlatform", "copyText", "olá").value)
        val clipboard = host.context.getSystemService(ClipboardManager::class.java)
        assertEquals("olá", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test fun overLongInputRejects() {
        // Each length is one past 4,096 and 16,000 characters, and the refusal uses the storage
        // code.
        assertEquals("STORAGE_UNAVAILABLE", host.call("EvralinPlatform", "sha256", "a".repeat(4_097)).code)
        assertEquals("STORAGE_UNAVAILABLE", host.call("EvralinPlatform", "copyText", "a".repeat(16_001)).code)
    }
}
