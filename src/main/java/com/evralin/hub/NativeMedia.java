/*
 * Runs WebRTC capture sessions that answer an incoming SDP offer with either a microphone audio
 * track or a screen-projection video track, and reply with either the answer SDP or an error
 * message. A request must follow a recent gesture. It registers a Session in sessions, then gets
 * microphone approval or screen-projection consent through the activity. start then asks
 * CallService for foreground mode before connect builds the peer connection and negotiates. answer
 * or finish delivers the reply, and finish also releases resources and recomputes the service
 * state from the sessions that remain. WebRTC callbacks post to the main handler before they touch
 * shared session state.
 */
package com.evralin.hub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The constructor publishes the instance through the static current field, and dispose clears that
 * field only if it still points to this instance.
 */
final class NativeMedia {

    /**
     * For a session this is called at most once: with a JSON value holding id and sdp and a null
     * error, or with a null value and a message.
     */
    interface Reply {
        void complete(JSONObject value, String error);
    }

    /**
     * connect finishes a session that has not answered within 15 s of starting negotiation.
     */
    private static final long ESTABLISH_TIMEOUT = 15000L;
    /**
     * request is refused if the last recorded gesture is older than 15 s.
     */
    private static final long GESTURE_TIMEOUT = 15000L;
    static NativeMedia current;

    /**
     * Holds one capture: screen selects the video path or the audio path, and connect fills the
     * WebRTC fields. answered keeps the reply to one call, started makes has() count the session,
     * and enabled is read by track to decide the microphone mute.
     */
    static final class Session {
        /**
         * The random id is the sessions key, is appended to the track ids and is reported through
         * the bridge when the capture ends.
         */
        final String id = UUID.randomUUID().toString();
        final boolean screen;
        final String offer;
        final Reply reply;
        PeerConnection peer;
        VideoTrack video;
        AudioTrack audio;
        VideoSource videoSource;
        AudioSource audioSource;
        SurfaceTextureHelper texture;
        Surface surface;
        VirtualDisplay display;
        MediaProjection projection;
        boolean answered;
        boolean started;
        boolean enabled = true;

        Session(boolean screen, String offer, Reply reply) {
            this.screen = screen;
            this.offer = offer;
            this.reply = reply;
        }
    }

    final MainActivity activity;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A session is live only while it is in this map; finish removes it first, so every delayed or
     * asynchronous step checks containsKey before acting.
     */
    final Map<String, Session> sessions = new HashMap<>();
    private PeerConnectionFactory factory;
    private EglBase egl;
    private JavaAudioDeviceModule audioDevice;
    /**
     * A screen session waiting for projection consent, and the consent Intent once it arrives;
     * resume consumes both together.
     */
    private Session projectionPending;
    private Intent projectionData;
    private boolean mediaActive;
    private boolean inVoice;
    private boolean muted = true;
    private boolean closing;
    private boolean disposed;
    private long gestureAt;

    /**
     * Counters incremented from WebRTC audio-sample and texture-frame callbacks rather than from
     * the main handler, hence volatile.
     */
    volatile long audioFrames;
    volatile long screenFrames;
    String lastEvent = "idle";

    NativeMedia(MainActivity activity) {
        this.activity = activity;
        current = this;
    }

    /**
     * Records when the gesture happened; userRequest accepts it only within GESTURE_TIMEOUT and
     * then resets it.
     */
    void gesture() {
        gestureAt = SystemClock.elapsedRealtime();
    }

    // Capture requests must follow a recent user gesture; the gesture is consumed once used.
    private void userRequest() {
        // A zero gestureAt means no gesture was recorded or it was already consumed. Example: a
        // gesture at 1000 ms and a request at 17000 ms gives 16000 > 15000, so the request throws.
        if (disposed || !activity.isInteractive() || gestureAt == 0
                || SystemClock.elapsedRealtime() - gestureAt > GESTURE_TIMEOUT) {
            throw new IllegalStateException("Toque no controle de mídia para continuar.");
        }
        gestureAt = 0;
    }

    /**
     * Builds the factory lazily on first start and never again while factory is set. The one EGL
     * context serves both video codec factories and the screen SurfaceTextureHelper created in
     * connect.
     */
    private void initialize() {
        if (factory != null) return;
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
            .builder(activity.getApplicationContext()).createInitializationOptions());
        egl = EglBase.create();
        audioDevice = JavaAudioDeviceModule.builder(activity.getApplicationContext())
            .setSampleRate(48000)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setSamplesReadyCallback(samples -> audioFrames += 1)
            .createAudioDeviceModule();
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDevice)
            .setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                egl.getEglBaseContext(), true, true))
            .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
            .createPeerConnectionFactory();
    }

    /**
     * Failures inside the try reach reply at once and create no session. These failures are a
     * stale gesture, a rejected policy check and a second capture of the same kind, so there is at
     * most one microphone and one screen session at a time.
     */
    void request(String offer, boolean screen, Reply reply) {
        try {
            userRequest();
            MediaPolicy.offer(offer, screen);
            Iterator<Session> it = sessions.values().iterator();
            while (it.hasNext()) {
                if (it.next().screen == screen) {
                    throw new IllegalStateException("Outra captura desse tipo está em andamento.");
                }
            }
            Session s = new Session(screen, offer, reply);
            sessions.put(s.id, s);
            // A 120 s watchdog ends the session if it never answered, for example when consent is
            // never given; it does nothing once the session is answered or gone.
            main.postDelayed(() -> {
                if (!s.answered && sessions.containsKey(s.id)) {
                    finish(s, "A autorização de mídia expirou.");
                }
            }, 120000L);
            // The screen path parks the session for projectionResult; the microphone path starts
            // or finishes it through the two callbacks.
            if (screen) {
                projectionPending = s;
                activity.chooseScreen();
            } else {
                activity.allowNativeMicrophone(() -> start(s, null), () -> finish(s,
                    "Microfone não autorizado."));
            }
        } catch (Exception e) {
            reply.complete(null, e.getMessage());
        }
    }

    /**
     * Ignored when no screen session is waiting. On success the data is stored and resume starts
     * the session only if the activity is interactive; otherwise the data waits for a later resume
     * call.
     */
    void projectionResult(int result, Intent data) {
        Session s = projectionPending;
        if (s == null) return;
        if (result == Activity.RESULT_OK && data != null) {
            projectionData = data;
            resume();
        } else {
            finish(s, "Compartilhamento cancelado.");
        }
    }

    /**
     * Both fields are cleared before start, so a second resume cannot start the same session
     * twice.
     */
    void resume() {
        if (projectionPending != null && projectionData != null && activity.isInteractive()) {
            Session s = projectionPending;
            Intent data = projectionData;
            projectionPending = null;
            projectionData = null;
            start(s, data);
        }
    }

    /**
     * Only started sessions count, so a session still waiting for consent or foreground mode does
     * not keep the service's microphone or screen flags on.
     */
    private boolean has(boolean screen) {
        Iterator<Session> it = sessions.values().iterator();
        while (it.hasNext()) {
            Session s = it.next();
            if (s.screen == screen && s.started) return true;
        }
        return false;
    }

    /**
     * The service flags include the other kind's running session. Example: starting a screen
     * capture while a microphone session runs gives mic = true and screenService = true, so
     * neither kind is dropped.
     */
    private void start(Session s, Intent data) {
        if (!sessions.containsKey(s.id) || !activity.isInteractive()) {
            finish(s, "Volte ao Evralin e tente novamente.");
            return;
        }
        boolean mic = !s.screen || has(false);
        boolean screenService = s.screen || has(true);
        CallService.update(activity, mic, screenService, true, ok -> {
            // The callback re-checks the map because the session may have been finished while
            // CallService was updating. started is set before connect, so a throw in connect is
            // caught and finish removes the session.
            if (!sessions.containsKey(s.id)) return;
            if (!ok || !activity.isInteractive()) {
                finish(s, "Não foi possível iniciar a mídia em primeiro plano.");
                return;
            }
            try {
                initialize();
                s.started = true;
                connect(s, data);
            } catch (Exception e) {
                finish(s, "Não foi possível abrir a captura.");
            }
        });
    }

    /**
     * With no ICE servers the answer carries only host candidates, and TCP candidates are off.
     * Candidates are not sent one by one; the answer goes out only after gathering completes.
     */
    private void connect(Session s, Intent data) {
        PeerConnection.RTCConfiguration config =
            new PeerConnection.RTCConfiguration(Collections.emptyList());
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        s.peer = factory.createPeerConnection(config, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            // lastEvent is updated only for live sessions. FAILED or CLOSED ends the session; the
            // CLOSED event that finish's own peer.close can cause does nothing because the session
            // is already removed.
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                main.post(() -> {
                    if (sessions.containsKey(s.id)) lastEvent = "ice:" + state;
                });
                if (state == PeerConnection.IceConnectionState.FAILED
                        || state == PeerConnection.IceConnectionState.CLOSED) {
                    main.post(() -> finish(s, "Conexão de captura encerrada."));
                }
            }
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            // This path and the setLocalDescription success path can both reach answer; whichever
            // sees both a local description and COMPLETE sends it, and answered prevents a second
            // reply.
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                if (state == PeerConnection.IceGatheringState.COMPLETE) {
                    main.post(() -> answer(s));
                }
            }
            @Override public void onIceCandidate(IceCandidate candidate) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            // The peer may not open data channels: any channel the remote side opens is closed and
            // the capture ends.
            @Override public void onDataChannel(DataChannel channel) {
                channel.close();
                main.post(() -> finish(s, "Canal não permitido."));
            }
            @Override public void onRenegotiationNeeded() {}
        });
        // A null peer throws into start's catch, which finishes the session.
        if (s.peer == null) throw new IllegalStateException("Peer unavailable");
        // createVideoSource(true) marks the source as a screencast. data is the consent Intent
        // passed through resume, which only proceeds when it is non-null.
        if (s.screen) {
            s.videoSource = factory.createVideoSource(true);
            s.texture = SurfaceTextureHelper.create("EvralinScreen", egl.getEglBaseContext());
            MediaProjectionManager manager =
                activity.getSystemService(MediaProjectionManager.class);
            s.projection = manager.getMediaProjection(Activity.RESULT_OK, data);
            s.projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    main.post(() -> finish(s, "Compartilhamento encerrado pelo Android."));
                }
                @Override public void onCapturedContentResize(int width, int height) {
                    main.post(() -> resize(s, width, height));
                }
            }, main);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int rawWidth = metrics.widthPixels;
            int rawHeight = metrics.heightPixels;
            // From Android R the maximum window bounds give the full display size rather than the
            // DisplayMetrics values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
                rawWidth = bounds.width();
                rawHeight = bounds.height();
            }
            int[] size = size(rawWidth, rawHeight);
            s.texture.setTextureSize(size[0], size[1]);
            s.surface = new Surface(s.texture.getSurfaceTexture());
            CapturerObserver observer = s.videoSource.getCapturerObserver();
            // The capturer is reported started before frames are forwarded; each texture frame is
            // counted and handed to the video source, which then adapts to the scaled size at 15
            // fps.
            observer.onCapturerStarted(true);
            s.texture.startListening(frame -> {
                screenFrames += 1;
                observer.onFrameCaptured(frame);
            });
            s.videoSource.adaptOutputFormat(size[0], size[1], 15);
            // The auto-mirroring virtual display renders the projected screen into the surface
            // backed by the texture helper, so display frames become WebRTC frames.
            s.display = s.projection.createVirtualDisplay("Evralin tela", size[0], size[1],
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                s.surface, null, main);
            s.video = factory.createVideoTrack("evralin-screen-" + s.id, s.videoSource);
            s.peer.addTrack(s.video, Collections.singletonList("evralin"));
        } else {
            MediaConstraints constraints = new MediaConstraints();
            constraints.optional.add(new MediaConstraints.KeyValuePair(
                "googEchoCancellation", "true"));
            constraints.optional.add(new MediaConstraints.KeyValuePair(
                "googNoiseSuppression", "true"));
            // Opening a microphone session unmutes the shared audio device; track can mute it
            // again later.
            audioDevice.setMicrophoneMute(false);
            s.audioSource = factory.createAudioSource(constraints);
            s.audio = factory.createAudioTrack("evralin-mic-" + s.id, s.audioSource);
            s.peer.addTrack(s.audio, Collections.singletonList("evralin"));
        }
        // Negotiation runs setRemoteDescription(offer), then createAnswer, then
        // setLocalDescription on the main handler. Each failure ends the session with its own
        // message, and the post to main re-checks that the session is still live.
        s.peer.setRemoteDescription(new Sdp() {
            @Override public void onSetSuccess() {
                s.peer.createAnswer(new Sdp() {
                    @Override public void onCreateSuccess(SessionDescription answer) {
                        main.post(() -> {
                            if (!sessions.containsKey(s.id)) return;
                            s.peer.setLocalDescription(new Sdp() {
                                @Override public void onSetSuccess() {
                                    // Reply only once ICE gathering is done so the SDP carries all candidates.
                                    main.post(() -> {
                                        if (s.peer != null && s.peer.iceGatheringState()
                                                == PeerConnection.IceGatheringState.COMPLETE) {
                                            answer(s);
                                        }
                                    });
                                }
                                @Override public void onSetFailure(String error) {
                                    main.post(() -> finish(s, "Resposta local indisponível."));
                                }
                            }, answer);
                        });
                    }
                    @Override public void onCreateFailure(String error) {
                        main.post(() -> finish(s, "Resposta de mídia indisponível."));
                    }
                }, new MediaConstraints());
            }
            @Override public void onSetFailure(String error) {
                main.post(() -> finish(s, "Oferta de mídia recusada."));
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, s.offer));
        // This timer starts after negotiation begins; later success leaves answered true, so it
        // does nothing then.
        main.postDelayed(() -> {
            if (!s.answered && sessions.containsKey(s.id)) {
                finish(s, "A conexão local não respondeu.");
            }
        }, ESTABLISH_TIMEOUT);
    }

    // Scales down to at most 1280 on the longer side, keeping even dimensions.
    private int[] size(int width, int height) {
        // Examples: 2560x1600 scales by 0.5 to 1280x800; 720x1280 keeps scale 1; 1001x1001 rounds
        // down to 1000x1000; 0x0 gives an infinite ratio, scale 1, and the 2x2 floor.
        double scale = Math.min(1d, 1280d / Math.max(width, height));
        return new int[]{
            Math.max(2, ((int) (width * scale)) / 2 * 2),
            Math.max(2, ((int) (height * scale)) / 2 * 2)};
    }

    /**
     * Microphone sessions have no display, so they return here. Texture, virtual display and
     * source format are resized together, and any runtime failure ends the session.
     */
    private void resize(Session s, int width, int height) {
        if (!sessions.containsKey(s.id) || s.display == null) return;
        int[] size = size(width, height);
        try {
            s.texture.setTextureSize(size[0], size[1]);
            s.display.resize(size[0], size[1],
                activity.getResources().getDisplayMetrics().densityDpi);
            s.videoSource.adaptOutputFormat(size[0], size[1], 15);
        } catch (RuntimeException e) {
            finish(s, "A tela mudou; inicie novamente a transmissão.");
        }
    }

    /**
     * The reply uses the peer's current local description rather than the created answer, so it
     * includes the candidates gathered by then.
     */
    private void answer(Session s) {
        if (!sessions.containsKey(s.id) || s.answered || s.peer == null
                || s.peer.getLocalDescription() == null) return;
        s.answered = true;
        try {
            s.reply.complete(new JSONObject().put("id", s.id)
                .put("sdp", s.peer.getLocalDescription().description), null);
        } catch (JSONException e) {
            finish(s, "Resposta inválida.");
        }
    }

    /**
     * Only microphone sessions are affected. The device is muted unless at least one microphone
     * session is enabled; with one microphone session set to disabled, any stays false and the
     * microphone is muted.
     */
    void track(String id, boolean enabled) {
        Session s = sessions.get(id);
        if (s == null || s.audio == null) return;
        s.enabled = enabled;
        s.audio.setEnabled(enabled);
        boolean any = false;
        Iterator<Session> it = sessions.values().iterator();
        while (it.hasNext()) {
            Session item = it.next();
            if (item.audio != null && item.enabled) any = true;
        }
        if (audioDevice != null) audioDevice.setMicrophoneMute(!any);
    }

    /**
     * Unknown ids are ignored.
     */
    void stop(String id) {
        Session s = sessions.get(id);
        if (s != null) finish(s, "Captura encerrada.");
    }

    /**
     * The removal check makes repeated calls no-ops, which absorbs the extra finish posts caused
     * by peer close or projection stop. An unanswered session gets its reply before teardown.
     * Resources are released consumers first: display before surface, track before source, and the
     * capturer is stopped before its source is disposed.
     */
    private void finish(Session s, String message) {
        if (s == null || sessions.remove(s.id) == null) return;
        lastEvent = "stop:" + message;
        if (projectionPending == s) {
            projectionPending = null;
            projectionData = null;
        }
        if (!s.answered) {
            s.answered = true;
            s.reply.complete(null, message);
        }
        try {
            if (s.peer != null) {
                s.peer.close();
                s.peer.dispose();
            }
        } catch (Exception ignored) {}
        s.peer = null;
        try {
            if (s.display != null) s.display.release();
            if (s.texture != null) s.texture.stopListening();
            if (s.surface != null) s.surface.release();
            if (s.projection != null) s.projection.stop();
            if (s.video != null) s.video.dispose();
            if (s.videoSource != null) {
                s.videoSource.getCapturerObserver().onCapturerStopped();
                s.videoSource.dispose();
            }
            if (s.texture != null) s.texture.dispose();
            if (s.audio != null) s.audio.dispose();
            if (s.audioSource != null) s.audioSource.dispose();
        } catch (Exception ignored) {}
        // After teardown the bridge is told the capture ended, and service recomputes the
        // foreground needs without this session.
        if (activity.bridge != null) activity.bridge.event("capture-ended", s.id);
        service();
    }

    /**
     * Entering voice from outside voice is ignored while the activity is not interactive and the
     * service is not running; other transitions are stored.
     */
    void state(boolean media, boolean voice, boolean voiceMuted) {
        if (!MediaPolicy.state(media, voice, voiceMuted)) return;
        if (!inVoice && voice && !activity.isInteractive() && !CallService.running) return;
        mediaActive = media;
        inVoice = voice;
        muted = voiceMuted;
        service();
    }

    /**
     * Does nothing during closeAll, which sends one final update itself. Updates require an
     * interactive activity or a running service, except when nothing is needed, so stopping is
     * allowed at any time.
     */
    private void service() {
        if (closing || disposed) return;
        boolean mic = has(false);
        boolean screenService = has(true);
        boolean need = inVoice || mediaActive || mic || screenService;
        if (activity.isInteractive() || CallService.running || !need) {
            CallService.update(activity, mic, screenService, need, null);
        }
    }

    /**
     * Ends all captures and tells the bridge to leave voice.
     */
    void stopFromNotification() {
        closeAll();
        if (activity.bridge != null) activity.bridge.event("action", "leave-voice");
    }

    void toggleFromNotification() {
        if (activity.bridge != null) {
            activity.bridge.event("action", "toggle-microphone");
        }
    }

    /**
     * The closing check avoids re-entering closeAll when closeAll's own final update stops the
     * service.
     */
    void serviceStopped() {
        if (!closing) closeAll();
    }

    /**
     * Iterates over a copy because finish removes entries. closing suppresses the per-session
     * service calls until the single all-false update at the end.
     */
    void closeAll() {
        if (closing) return;
        closing = true;
        inVoice = false;
        mediaActive = false;
        gestureAt = 0;
        Iterator<Session> it = new ArrayList<>(sessions.values()).iterator();
        while (it.hasNext()) finish(it.next(), "Mídia encerrada.");
        closing = false;
        CallService.update(activity, false, false, false, null);
    }

    /**
     * Sessions are closed before the factory, audio device and EGL context they depend on are
     * released.
     */
    void dispose() {
        closeAll();
        disposed = true;
        if (factory != null) factory.dispose();
        if (audioDevice != null) audioDevice.release();
        if (egl != null) egl.release();
        if (current == this) current = null;
    }

    /**
     * A no-op SdpObserver, so each negotiation step overrides only the callbacks it needs.
     */
    private static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }
}
