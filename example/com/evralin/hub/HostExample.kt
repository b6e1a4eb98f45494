package com.evralin.hub

import android.content.Intent
import android.net.Uri
import com.evralin.hub.stub.HubStub
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command. Robolectric starts the app as Android does (EvralinApplication with
 * the manifest and resources) and opens MainActivity from the launcher, then hands it a sign-in
 * callback link. This host then does React Native's part: it builds the modules and the arena view
 * through EvralinPlatformPackage and calls them as JS would, printing each answer.
 * The hub is the stand-in in stubs/hub.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /** Up before the session transport builds its HTTP client, which then trusts it. */
    private val hub = HubStub.shared
    private val host = JsHost()

    private fun show(module: String, method: String, vararg args: Any?) =
        host.call(module, method, *args).also { println("$module.$method${args.toList()} -> $it") }

    @Test fun run() {
        val (activity, root) = openFromLauncher()
        println("MainActivity opened -> ${root.javaClass.simpleName} for ${ShadowDefaultReactHost.surfaces}")
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.evralin.hub.auth:/callback?code=demo&state=demo")))
        println("Callback link reached React Native's host -> ${ShadowDefaultReactHost.links.map { it.data }}")
        println("EvralinPlatform constants -> ${(host.modules.getValue("EvralinPlatform") as EvralinPlatformModule).constants}")
        show("EvralinPlatform", "randomId")
        show("EvralinPlatform", "sha256", "evralin")
        show("EvralinPlatform", "createPkce")
        show("EvralinPlatform", "setPreference", "theme", "graphite")
        show("EvralinPlatform", "getPreference", "theme")
        show("EvralinPlatform", "setRecord", "draft", "Oi, tudo bem?")
        show("EvralinPlatform", "getRecord", "draft")
        hub.addAccount("ana@hub.example", "senha-forte")
        show("EvralinPlatform", "loginConfiguration")
        show("EvralinPlatform", "loginWithPassword", "ana@hub.example", "senha-errada")
        show("EvralinPlatform", "loginWithPassword", "ana@hub.example", "senha-forte")
        show("EvralinPlatform", "requestApi", "/api/auth/session", null)
        show("EvralinPlatform", "pushState")
        show("EvralinMedia", "playback", "status")
        val arena = host.viewManagers.single()
        val view = arena.createView(1, ThemedReactContext(host.context, host.context), null, null, null)
        println("${arena.name} view -> ${view.javaClass.simpleName}")
        show("EvralinPlatform", "logoutSession")
        show("EvralinPlatform", "getCredential", "refreshToken")
    }
}
