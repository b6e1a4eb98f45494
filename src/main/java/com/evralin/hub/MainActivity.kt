package com.evralin.hub

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactActivity

/**
 * The launcher. It also receives the browser sign-in callback (com.evralin.hub.auth:/callback),
 * which React Native hands to JS as a link.
 */
class MainActivity : ReactActivity() {
    companion object {
        /** Brings the app back to the front: what the call and message notifications open. */
        fun pendingOpen(context: Context): PendingIntent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    override fun getMainComponentName() = "Evralin"
}
