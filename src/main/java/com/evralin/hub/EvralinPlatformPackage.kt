/*
 * Registers the platform and media native modules and the duel arena view manager with React
 * Native, building new instances for each application context passed in.
 */
package com.evralin.hub

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class EvralinPlatformPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext) =
        listOf(EvralinPlatformModule(context), EvralinMediaModule(context))

    override fun createViewManagers(context: ReactApplicationContext) =
        listOf<ViewManager<*, *>>(EvralinDuelArenaManager())
}
