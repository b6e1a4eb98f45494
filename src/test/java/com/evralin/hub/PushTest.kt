/*
 * Tests the push bridge end to end under Robolectric: init starts Firebase with TestTokenSource
 * registered through the component-discovery metadata, so token requests get TestTokenSource.token
 * without Play services. Each test drives the platform module through host.call and then reads the
 * hub's pushTokens, keyed by the device id that getCredential returns. Order matters: FirebaseApp
 * must be cleared and initialized again before any call. The token is reset in init because the
 * companion field outlives each test instance.
 */
package com.evralin.hub

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Google's push service as Firebase asks it for a token: the test's stand-in for Play services. */
class TestTokenSource : ComponentRegistrar {
    /**
     * Companion state shared by every test instance; tests change it to imitate Firebase handing
     * out a new token, so init resets it.
     */
    companion object { var token = "fcm-token-1" }

    /**
     * getTokenTask returns an already completed task holding the current token, so a fetch never
     * waits. addNewTokenListener drops its listener, so a changed token never reaches the app by
     * itself and the tests call syncPush or onNewToken instead.
     */
    override fun getComponents(): List<Component<*>> = listOf(Component.of(object : FirebaseInstanceIdInternal {
        override fun getId() = "test-installation"
        override fun getToken(): String = TestTokenSource.token
        override fun getTokenTask(): Task<String> = Tasks.forResult(TestTokenSource.token)
        override fun deleteToken(senderId: String, scope: String) = Unit
        override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) = Unit
    }, FirebaseInstanceIdInternal::class.java))
}

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = freshHost()

    init {
        // What google-services.json gives a real build, and the token source beside Firebase's own registrars.
        val discovery = app.packageManager.getServiceInfo(
            ComponentName(app, "com.google.firebase.components.ComponentDiscoveryService"), PackageManager.GET_META_DATA)
        // Firebase's component discovery loads every registrar named by a metadata key of this
        // form on the discovery service, so adding the key makes initializeApp pick up
        // TestTokenSource next to the built-in registrars.
        discovery.metaData.putString("com.google.firebase.components:${TestTokenSource::class.java.name}", "com.google.firebase.components.ComponentRegistrar")
        shadowOf(app.packageManager).addOrUpdateService(discovery)
        // Drops a FirebaseApp left by an earlier test, because initializeApp throws when a default
        // app already exists.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:414:android:1").setProjectId("evralin").setApiKey("test-key").build())
        TestTokenSource.token = "fcm-token-1"
    }

    /**
     * The exact-string assertions below depend on the key order the module writes, which Android's
     * JSONObject keeps on the way back out.
     */
    private fun state() = JSONObject(host.call("EvralinPlatform", "pushState").value as String)
    private fun device() = host.call("EvralinPlatform", "getCredential", "deviceId").value

    @Test fun enableRegistersTheTokenAndDisableUnregisters() {
        // With no session, enablePush refuses with PUSH_REGISTER. The state read after sign-in
        // shows that the failed attempt left enabled false.
        assertEquals("PUSH_REGISTER", host.call("EvralinPlatform", "enablePush").code)
        host.signIn()
        // Firebase is configured, but POST_NOTIFICATIONS is not yet granted, so both granted and
        // enabled stay false.
        assertEquals("""{"configured":true,"enabled":false,"granted":false}""", state().toString())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, host.call("EvralinPlatform", "enablePush").value)
        assertEquals("fcm-token-1", hub.pushTokens[device()])
        assertEquals("""{"configured":true,"enabled":true,"granted":true}""", state().toString())
        // A new token followed by syncPush replaces the device's entry on the hub rather than
        // adding a second one.
        TestTokenSource.token = "fcm-token-2"
        host.call("EvralinPlatform", "syncPush")
        assertEquals("fcm-token-2", hub.pushTokens[device()])
        assertEquals(null, host.call("EvralinPlatform", "disablePush").code)
        assertEquals(false, state().getBoolean("enabled"))
        assertEquals(null, hub.pushTokens[device()])
        // After disablePush, syncPush must not register again, so the enabled flag gates syncing
        // as well as enabling.
        host.call("EvralinPlatform", "syncPush")
        assertEquals(null, hub.pushTokens[device()])
    }

    @Test fun messagingServiceNotifiesAndRegistersOnlyWhileEnabled() {
        host.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The service is created outside any enablePush call, so what it does depends only on the
        // stored enabled flag.
        val service = Robolectric.buildService(EvralinMessagingService::class.java).create().get()
        // The bundle carries only data entries, so the notification title must come from the
        // data's title key.
        val message = RemoteMessage(Bundle().apply { putString("title", "Ana"); putString("body", "Oi!") })
        service.onMessageReceived(message)
        service.onNewToken("fcm-token-3")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Sign-in and the granted permission are not enough: while push is disabled, a message
        // posts nothing and a new token is not registered.
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(null, hub.pushTokens[device()])
        host.call("EvralinPlatform", "enablePush")
        service.onMessageReceived(message)
        service.onNewToken("fcm-token-3")
        // single() fails if more than one notification exists, so this also proves the earlier
        // message posted none.
        assertEquals("Ana", shadowOf(notifications.allNotifications.single()).contentTitle)
        assertEquals("fcm-token-3", hub.pushTokens[device()])
    }
}
