package com.evralin.hub

import android.Manifest
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = freshHost()

    /** Android's part: runs the service that beginCall asked for. */
    private fun runStartedService() = Robolectric.buildService(ActiveCallService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)

    private fun begin(id: String) = host.call("EvralinPlatform", "beginCall", id)

    @Test fun callRunsInAForegroundServiceUntilEnded() {
        host.signIn()
        host.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get())
        assertEquals("SESSION_UNAVAILABLE", begin("room-1").code)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("SESSION_UNAVAILABLE", begin("sala 1").code)
        assertEquals(null, begin("room-1").code)
        val service = runStartedService()
        assertEquals("room-1", ActiveCallService.activeId)
        assertEquals("Evralin · chamada em andamento", shadowOf(shadowOf(service.get()).lastForegroundNotification).contentTitle)
        assertEquals("SESSION_UNAVAILABLE", begin("room-2").code)
        assertEquals(null, begin("room-1").code)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        host.call("EvralinPlatform", "endCall", "room-2")
        assertEquals("room-1", ActiveCallService.activeId)
        host.call("EvralinPlatform", "endCall", "room-1")
        assertEquals(null, ActiveCallService.activeId)
        assertEquals(ActiveCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        begin("room-3")
        runStartedService()
        assertEquals("room-3", ActiveCallService.activeId)
        host.call("EvralinPlatform", "logoutSession")
        assertEquals(null, ActiveCallService.activeId)
    }

    @Test fun callNeedsAFocusedActivityAndASession() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        host.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        host.signIn()
        assertEquals("SESSION_UNAVAILABLE", begin("room-1").code)
        host.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get())
        host.call("EvralinPlatform", "logoutSession")
        assertEquals("SESSION_UNAVAILABLE", begin("room-1").code)
    }
}
