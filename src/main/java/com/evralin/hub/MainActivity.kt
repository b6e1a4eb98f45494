package com.evralin.hub

import com.facebook.react.ReactActivity

/**
 * The launcher. It also receives the browser sign-in callback (com.evralin.hub.auth:/callback),
 * which React Native hands to JS as a link.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName() = "Evralin"
}
