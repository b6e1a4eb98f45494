/*
 * Keeps an active call, screen share or playback running in the foreground while the app may be in
 * the background. Callers pass three flags and an optional callback to update. All flags false
 * stops the service. Otherwise the flags go out in an intent, and the callback waits in a static
 * map under a random id until onStartCommand or a failure completes it. onStartCommand chooses the
 * foreground types and posts one ongoing notification whose buttons return as "stop" and "mute"
 * intents, which are forwarded to NativeMedia.current. A partial wake lock is renewed from the
 * main thread until onDestroy releases it and fails any callbacks still waiting.
 */
package com.evralin.hub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CallService extends Service {
	/**
	 * Set on the first successful start and cleared in onDestroy, so the wake-lock renewal loop is
	 * started only once per service lifetime.
	 */
	static boolean running;
	/**
	 * Callbacks are kept here because an intent extra cannot carry an object; each entry is
	 * removed by the start command that names its id, by a failed start, or in onDestroy.
	 */
	private static final Map<String, Ready> pending = new HashMap<>();
	interface Ready { void complete(boolean ok); }

	static void update(Context context, boolean microphone, boolean projection,
	                   boolean playback, Ready ready) {
		// With nothing to keep in the foreground the service is stopped, and the caller is told it
		// succeeded at once.
		if (!microphone && !projection && !playback) {
			context.stopService(new Intent(context, CallService.class));
			if (ready != null) ready.complete(true);
			return;
		}
		String id = UUID.randomUUID().toString();
		if (ready != null) pending.put(id, ready);
		Intent i = new Intent(context, CallService.class)
			.setAction("update")
			.putExtra("mic", microphone).putExtra("screen", projection)
			.putExtra("play", playback).putExtra("ready", id);
		try {
			context.startForegroundService(i);
		} catch (RuntimeException e) {
			Ready fallback = pending.remove(id);
			if (fallback != null) fallback.complete(false);
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private PowerManager.WakeLock wake;
	private boolean microphone, projection, playback;
	// Keeps the wake lock alive by re-acquiring it with a timeout before it expires.
	private final Runnable renew = new Runnable() {
		@Override public void run() {
			// Each run extends the lock by 600,000 ms and reschedules itself after 120,000 ms, so
			// the timeout is pushed forward well before it lapses.
			if (wake != null) { wake.acquire(10 * 60 * 1000L); handler.postDelayed(this, 2 * 60 * 1000L); }
		}
	};

	@Override public void onCreate() {
		super.onCreate();
		NotificationChannel c = new NotificationChannel(
			"evralin-media", "Chamadas e transmissão", NotificationManager.IMPORTANCE_LOW);
		getSystemService(NotificationManager.class).createNotificationChannel(c);
		wake = getSystemService(PowerManager.class).newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK, "Evralin:ActiveMedia");
		// With reference counting off, the repeated acquires from renew are all undone by the
		// single release in onDestroy.
		wake.setReferenceCounted(false);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an intent there are no flags or callback to act on, so the service ends.
		if (intent == null) { stopSelf(); return START_NOT_STICKY; }
		if ("stop".equals(intent.getAction())) {
			if (NativeMedia.current != null) NativeMedia.current.stopFromNotification();
			stopSelf();
			return START_NOT_STICKY;
		}
		// The microphone button only toggles mute; the service and its notification stay as they
		// are.
		if ("mute".equals(intent.getAction())) {
			if (NativeMedia.current != null) NativeMedia.current.toggleFromNotification();
			return START_NOT_STICKY;
		}
		microphone = intent.getBooleanExtra("mic", false);
		projection = intent.getBooleanExtra("screen", false);
		playback = intent.getBooleanExtra("play", false);
		// Notification intents carry no "ready" id, and a null or unknown key simply yields no
		// callback.
		Ready ready = pending.remove(intent.getStringExtra("ready"));
		try {
			// Example: microphone and playback on API 30 or later give MICROPHONE |
			// MEDIA_PLAYBACK; on API 29 the microphone bit is left out.
			int type = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && microphone)
				type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (projection) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
				if (playback) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
			}
			PendingIntent open = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent stop = PendingIntent.getService(this, 1,
				new Intent(this, CallService.class).setAction("stop"),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent mute = PendingIntent.getService(this, 2,
				new Intent(this, CallService.class).setAction("mute"),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			String title = projection ? "Evralin · compartilhando tela" : "Evralin · chamada em andamento";
			Notification.Builder n = new Notification.Builder(this, "evralin-media")
				.setSmallIcon(android.R.drawable.ic_btn_speak_now)
				.setContentTitle(title)
				.setContentText("Toque para voltar. Você controla a mídia pelo aplicativo.")
				.setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_CALL)
				.setVisibility(Notification.VISIBILITY_PRIVATE)
				.addAction(new Notification.Action.Builder(null, "Encerrar", stop).build());
			if (microphone) n.addAction(new Notification.Action.Builder(null, "Microfone", mute).build());
			// Reusing id 301 makes each update replace the same notification rather than add
			// another.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				startForeground(301, n.build(), type);
			else
				startForeground(301, n.build());
			// Later updates only refresh the notification; the renewal loop is already running.
			if (!running) { running = true; renew.run(); }
			if (ready != null) ready.complete(true);
		} catch (RuntimeException e) {
			if (ready != null) ready.complete(false);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override public void onDestroy() {
		running = false;
		// The loop is cancelled before the release, so a queued renew cannot take the lock again
		// afterwards.
		handler.removeCallbacks(renew);
		if (wake != null && wake.isHeld()) wake.release();
		// The values are copied first, so a callback that calls update and adds to pending does
		// not disturb the iteration.
		for (Ready ready : new ArrayList<>(pending.values())) ready.complete(false);
		pending.clear();
		if (NativeMedia.current != null) NativeMedia.current.serviceStopped();
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent) { return null; }
}
