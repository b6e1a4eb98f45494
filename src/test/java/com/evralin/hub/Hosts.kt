package com.evralin.hub

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.evralin.hub.stub.HubStub
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.util.UUID

val hub: HubStub get() = HubStub.shared

/**
 * A JS host with the hub stand-in up. The session transport, the call service and FileProvider's
 * paths (of the last test's data folder) are process-wide, and each test starts without them.
 */
fun freshHost(): JsHost {
    hub.down = false
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    NativeSessionTransport::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
    ActiveCallService.stop(RuntimeEnvironment.getApplication())
    return JsHost()
}

fun newAccount(mfaCode: String? = null) = "${UUID.randomUUID()}@hub.example".also { hub.addAccount(it, "senha-forte", mfaCode) }

/** Signs a new account in with its password; gives the session envelope. */
fun JsHost.signIn(email: String = newAccount()): JSONObject =
    JSONObject(call("EvralinPlatform", "loginWithPassword", email, "senha-forte").value as String).getJSONObject("session")

/** Opens MainActivity as Android does when the app's icon is tapped; gives it and its content's root view. */
fun openFromLauncher(): Pair<ActivityController<MainActivity>, View> {
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    return activity to activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
}
