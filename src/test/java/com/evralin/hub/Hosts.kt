package com.evralin.hub

import com.evralin.hub.stub.HubStub
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.util.UUID

val hub: HubStub get() = HubStub.shared

/**
 * A JS host with the hub stand-in up. The session transport and the call service keep process-wide
 * state, which each test starts without.
 */
fun freshHost(): JsHost {
    hub.down = false
    NativeSessionTransport::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
    ActiveCallService.stop(RuntimeEnvironment.getApplication())
    return JsHost()
}

fun newAccount(mfaCode: String? = null) = "${UUID.randomUUID()}@hub.example".also { hub.addAccount(it, "senha-forte", mfaCode) }

/** Signs a new account in with its password; gives the session envelope. */
fun JsHost.signIn(email: String = newAccount()): JSONObject =
    JSONObject(call("EvralinPlatform", "loginWithPassword", email, "senha-forte").value as String).getJSONObject("session")
