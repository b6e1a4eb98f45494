package com.evralin.hub

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Push through Firebase Messaging. The FCM token is registered with the hub while push is
 * enabled; the enabled flag survives a restart.
 */
object EvralinPush {
    private const val CHANNEL = "evralin-messages"
    /** Token work calls the hub, so it runs off the caller's thread. */
    private val work = Executors.newSingleThreadExecutor()

    private fun preferences(context: Context) =
        context.getSharedPreferences("evralin.chat.push.v1", Context.MODE_PRIVATE)

    /**
     * FirebaseApp stays absent when the build carries no Firebase configuration; push then
     * reports not configured.
     */
    fun initialize(application: Application) {
        FirebaseApp.initializeApp(application)
        application.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Mensagens", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    fun configured() = runCatching { FirebaseApp.getInstance() }.isSuccess

    fun enabled(context: Context) = preferences(context).getBoolean("enabled", false)

    fun granted(context: Context) =
        context.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /**
     * Registers the current token with the hub and turns push on. The callback gets false when
     * Firebase is absent, the token cannot be had or the hub refuses it.
     */
    fun enable(context: Context, callback: (Boolean) -> Unit) {
        if (!configured()) return callback(false)
        FirebaseMessaging.getInstance().token.addOnCompleteListener(work) { token ->
            val registered = token.isSuccessful && try {
                registerToken(context, token.result)
                preferences(context).edit().putBoolean("enabled", true).commit()
            } catch (_: Exception) {
                false
            }
            callback(registered)
        }
    }

    fun disable(context: Context) {
        preferences(context).edit().putBoolean("enabled", false).commit()
    }

    /** Registers the token again while push is enabled. Runs on a worker thread. */
    fun sync(context: Context) {
        if (enabled(context) && configured()) registerToken(context, Tasks.await(FirebaseMessaging.getInstance().token))
    }

    fun registerToken(context: Context, token: String) {
        NativeSessionTransport.get(context)
            .authorized("/api/chat/push/register", JSONObject().put("token", token).put("platform", "android"))
    }

    /** Shows a received message while push is enabled and notifications are allowed. */
    fun enqueue(context: Context, message: RemoteMessage) {
        if (!enabled(context) || !granted(context)) return
        val title = message.notification?.title ?: message.data["title"] ?: "Evralin"
        val body = message.notification?.body ?: message.data["body"] ?: "Nova mensagem"
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title.take(200)).setContentText(body.take(1000))
            .setContentIntent(MainActivity.pendingOpen(context)).setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify((message.messageId ?: "$title$body").hashCode(), notification)
    }
}
