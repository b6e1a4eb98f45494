/*
 * Exercises the module's three stores. Preferences accept only known keys and values. Credentials
 * are wiped by clearCredentials along with records and the session. Records persist beyond one
 * module instance. Refusals of a key or value use STORAGE_UNAVAILABLE, the same code as a storage
 * fault.
 */
package com.evralin.hub

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val host = freshHost()

    @Test fun themePreference() {
        assertEquals(null, host.call("EvralinPlatform", "setPreference", "theme", "graphite").code)
        assertEquals("graphite", host.call("EvralinPlatform", "getPreference", "theme").value)
        // Neither an unknown value for a known key nor an unknown key is accepted, and get refuses
        // an unknown key too.
        assertEquals("STORAGE_UNAVAILABLE", host.call("EvralinPlatform", "setPreference", "theme", "neon").code)
        assertEquals("STORAGE_UNAVAILABLE", host.call("EvralinPlatform", "setPreference", "font", "graphite").code)
        assertEquals("STORAGE_UNAVAILABLE", host.call("EvralinPlatform", "getPreference", "font").code)
        // Writing null removes the entry, so the read returns null rather than an empty value.
        host.call("EvralinPlatform", "setPreference", "theme", null)
        assertEquals(null, host.call("EvralinPlatform", "getPreference", "theme").value)
    }

    @Test fun credentialsAreClearedWithTheSessionAndRecords() {
        host.call("EvralinPlatform", "setCredential", "pin", "1234")
        assertEquals("1234", host.call("EvralinPlatform", "getCredential", "pin").value)
        host.call("EvralinPlatform", "setCredential", "pin", null)
        assertEquals(null, host.call("EvralinPlatform", "getCredential", "pin").value)
        host.signIn()
        host.call("EvralinPlatform", "setRecord", "draft", "oi")
        // clearCredentials also drops records and the refresh token. With no refresh token,
        // refreshSession(false) is refused with HTTP_401.
        assertEquals(null, host.call("EvralinPlatform", "clearCredentials").code)
        assertEquals(null, host.call("EvralinPlatform", "getCredential", "refreshToken").value)
        assertEquals(null, host.call("EvralinPlatform", "getRecord", "draft").value)
        assertEquals("HTTP_401", host.call("EvralinPlatform", "refreshSession", false).code)
    }

    @Test fun recordsOutliveTheModule() {
        host.call("EvralinPlatform", "setRecord", "draft", "oi")
        // A second write replaces the first, and a null write deletes the key.
        host.call("EvralinPlatform", "setRecord", "draft", "olá")
        host.call("EvralinPlatform", "setRecord", "other", "x")
        host.call("EvralinPlatform", "setRecord", "other", null)
        // After invalidate, a new JsHost still reads the last write, so records live in storage,
        // not in the module object.
        host.modules.getValue("EvralinPlatform").invalidate()
        val next = JsHost()
        assertEquals("olá", next.call("EvralinPlatform", "getRecord", "draft").value)
        assertEquals(null, next.call("EvralinPlatform", "getRecord", "other").value)
        next.call("EvralinPlatform", "clearRecords")
        assertEquals(null, next.call("EvralinPlatform", "getRecord", "draft").value)
    }
}
