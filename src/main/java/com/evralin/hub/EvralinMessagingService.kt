/*
 * Hands each incoming push message to EvralinPush for queuing. A refreshed token is registered
 * only while push is enabled, and any registration failure is ignored.
 */
package com.evralin.hub

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class EvralinMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        EvralinPush.enqueue(applicationContext, message)
    }

    override fun onNewToken(token: String) {
        if (EvralinPush.enabled(applicationContext)) {
            try { EvralinPush.registerToken(applicationContext, token) } catch (_: Exception) {}
        }
    }
}
