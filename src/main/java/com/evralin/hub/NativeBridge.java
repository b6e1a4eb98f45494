/*
 * Links page JavaScript in a WebView to NativeMedia through a web message listener and a
 * start-of-document script, both limited to one origin. Every request is a JSON object with an
 * epoch, an id and a kind. A "hello" binds the session's epoch and its reply channel, and later
 * requests must carry the same epoch before they are dispatched. Answers go back through result as
 * an envelope keyed by the request id. event pushes unrequested notices over the same channel, and
 * reset clears the binding so the next page can bind again.
 */
package com.evralin.hub;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

final class NativeBridge {

	private final MainActivity activity;

	private final NativeMedia media;

	/**
	 * Taken from the first accepted hello; while it is null, result and event send nothing.
	 */
	private JavaScriptReplyProxy reply;

	private String epoch;

	NativeBridge(MainActivity activity, WebView view, NativeMedia media) throws Exception {
		this.activity = activity;
		this.media = media;
		if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
			!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
			throw new IllegalStateException("Atualize o Android System WebView para usar a mídia nativa.");

		String origin = Uri.parse("https://app.example/").buildUpon().path("").build().toString();
		Set<String> allowed = Collections.singleton(origin);
		WebViewCompat.addWebMessageListener(view, "evralinAndroidHost", allowed,
			(webView, message, sourceOrigin, mainFrame, replyProxy) -> {
				if (!mainFrame || !NavigationPolicy.trusted(sourceOrigin.toString(), "https://app.example/") || !activity.trustedPage()) return;
				String raw = message.getData();
				// Missing or oversized data (over 60,000 characters) is dropped without an answer.
				if (raw == null || raw.length() > 60_000) return;
				// Malformed JSON, missing fields and the validation throws below all end in the
				// empty catch, so the page gets no reply for that id.
				try {
					JSONObject request = new JSONObject(raw);
					String requestEpoch = request.getString("epoch");
					String requestId = request.optString("id");
					String kind = request.getString("kind");
					// optString gives "" for a missing id, which fails the 1 to 12 digit rule, so
					// such requests are dropped.
					if (!requestEpoch.matches("[A-Za-z0-9-]{16,80}") || !requestId.matches("[0-9]{1,12}")) return;
					// The first "hello" binds the page session; later requests must carry the same epoch.
					if (kind.equals("hello")) {
						// A later hello with a different epoch gets no answer; one repeating the
						// bound epoch gets ok again, sent through the first reply proxy.
						if (epoch == null) {
							epoch = requestEpoch;
							reply = replyProxy;
						}
						if (requestEpoch.equals(epoch)) result(requestId, new JSONObject().put("ok", true), null);
						return;
					}
					if (!requestEpoch.equals(epoch) || reply == null) return;
					switch (kind) {
						case "info": result(requestId, new JSONObject()
							.put("version", "0.3.1")
							.put("platform", "android")
							.put("channel", "production")
							.put("origin", origin)
							.put("capabilities", new JSONObject()
								.put("screenShare", true)
								.put("screenCaptureBroker", true)
								.put("nativeMicrophone", true)
								.put("backgroundVoice", true)), null);
							break;
						case "audio":
						// The answer is sent later, when NativeMedia invokes the callback.
						case "screen": media.request(request.getString("sdp"), kind.equals("screen"),
							(answer, failure) -> result(requestId, answer, failure)); break;
						// The instanceof check rejects strings such as "true", which getBoolean
						// would otherwise accept.
						case "enabled": if (!(request.get("enabled") instanceof Boolean)) throw new IllegalArgumentException();
							media.track(request.getString("captureId"), request.getBoolean("enabled")); result(requestId, new JSONObject(), null); break;
						case "stop": media.stop(request.getString("captureId")); result(requestId, new JSONObject(), null); break;
						case "state":
							JSONObject state = request.getJSONObject("state");
							// Exactly these three keys, each a real Boolean, are required; any
							// extra key fails the check.
							if (state.length() != 3 || !(state.get("inVoice") instanceof Boolean) ||
								!(state.get("mediaActive") instanceof Boolean) || !(state.get("micMuted") instanceof Boolean))
								throw new IllegalArgumentException();
							media.state(state.getBoolean("mediaActive"), state.getBoolean("inVoice"), state.getBoolean("micMuted"));
							result(requestId, new JSONObject(), null); break;
						default: result(requestId, null, "Operação não permitida.");
					}
				} catch (Exception ignored) {}
			});

		String script;
		// The asset is read in 8 KiB chunks and decoded as UTF-8; a read failure escapes the
		// constructor.
		try (InputStream in = activity.getAssets().open("native-media.js");
		     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
			script = out.toString(StandardCharsets.UTF_8.name());
		}
		WebViewCompat.addDocumentStartJavaScript(view, script, allowed);
	}

	private void result(String id, JSONObject value, String error) {
		if (reply == null || !activity.trustedPage()) return;
		try {
			JSONObject envelope = new JSONObject().put("id", id);
			// Example: {"id":"7","error":"…"} when an error is given, otherwise
			// {"id":"7","value":{…}}.
			if (error != null) envelope.put("error", error); else envelope.put("value", value);
			reply.postMessage(envelope.toString());
		} catch (Exception ignored) {}
	}

	void event(String name, String captureId) {
		if (reply == null || !activity.trustedPage()) return;
		// Example message: {"event":name,"value":captureId}.
		try { reply.postMessage(new JSONObject().put("event", name).put("value", captureId).toString()); }
		catch (Exception ignored) {}
	}

	/**
	 * Closing all captures before unbinding means nothing from the old session outlives the epoch
	 * it belonged to.
	 */
	void reset() { media.closeAll(); reply = null; epoch = null; }
}
