/*
 * Checks start-up wiring with the React Native shadows. The application turns on native loading
 * and the new architecture and creates the messages channel. The manifest sends both the launcher
 * intent and the auth callback link to MainActivity, which opens an Evralin surface and forwards
 * new intents to the React host. ShadowDefaultReactHost's lists are static and cleared only when a
 * host is built, so they are read only after something has built one.
 */
package com.evralin.hub

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.facebook.react.ReactRootView
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun applicationStartsPushAndReactNative() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is EvralinApplication)
        // Both flags are set by the shadows during the application's start-up.
        assertTrue(ShadowSoLoader.initialized && ShadowNewArchitectureEntryPoint.loaded)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("evralin-messages") != null)
        val launcher = app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        assertEquals(MainActivity::class.java.name, launcher!!.activityInfo.name)
        // The BROWSABLE category is what lets a browser open the callback link, so resolving with
        // it checks that the link filter is exported to browsers.
        val callback = app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("com.evralin.hub.auth:/callback?code=a&state=b")).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        assertEquals(MainActivity::class.java.name, callback!!.activityInfo.name)
    }

    @Test fun launcherShowsEvralinAndHandsTheCallbackLinkToReactNative() {
        val (activity, root) = openFromLauncher()
        assertEquals(listOf("Evralin"), ShadowDefaultReactHost.surfaces)
        assertTrue(root is ReactRootView)
        val link = Uri.parse("com.evralin.hub.auth:/callback?code=a&state=b")
        // The shadow host's onNewIntent records each intent it receives, so a forwarded link shows
        // up in links.
        activity.newIntent(Intent(Intent.ACTION_VIEW, link))
        assertEquals(link, ShadowDefaultReactHost.links.single().data)
    }

    @Test fun reactHostCarriesThePlatformPackage() {
        (RuntimeEnvironment.getApplication() as EvralinApplication).reactHost
        val packages = ShadowDefaultReactHost.packages.map { it.javaClass }
        assertEquals(listOf(MainReactPackage::class.java, EvralinPlatformPackage::class.java), packages)
    }
}
