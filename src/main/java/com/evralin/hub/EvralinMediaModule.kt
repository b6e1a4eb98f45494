/*
 * Bridges React Native calls to Android media work: picking, capturing and exporting attachments,
 * recording voice notes, playing them back, and moving files through the session transport.
 * Module-owned files sit in one private cache directory, named by a random UUID that JavaScript
 * later passes back as an id, and each id is checked by file before it becomes a path. Blocking
 * work goes through task on a single worker thread, which turns return values and exceptions into
 * promise results. Picker, capture and export calls park their promise in picker and complete in
 * onActivityResult, so only one of them can be pending at a time.
 */
package com.evralin.hub

import android.Manifest.permission
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ExifInterface
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View

import androidx.core.content.FileProvider

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONObject

class EvralinMediaModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), ActivityEventListener, LifecycleEventListener {
  /**
   * One worker thread runs every task in order; the focus-loss and completion callbacks also post
   * back onto it before touching player.
   */
  private val work = Executors.newSingleThreadExecutor()
  /**
   * Created eagerly; clear empties it by listing it, and trimCache prunes it.
   */
  private val dir = File(context.cacheDir, "evralin-chat-media").apply { mkdirs() }
  private val sessions = NativeSessionTransport.get(context)
  private val audio = context.getSystemService(AudioManager::class.java)
  /**
   * recorder and recording are set and cleared together by startRecording, cancelRecord and
   * finishRecording; startedAt feeds the reported duration.
   */
  private var recorder: MediaRecorder? = null
  private var recording: File? = null
  private var startedAt = 0L
  /**
   * Non-null while a picker, capture or export is open; pick and save refuse to start while it is
   * set, and onActivityResult takes and clears it.
   */
  private var picker: Promise? = null
  /**
   * Source of a pending export, skipped by trimCache until onActivityResult takes it.
   */
  private var exportFile: File? = null
  private var captureFile: File? = null
  private var captureMime: String? = null
  private var player: MediaPlayer? = null
  private var playingId: String? = null
  private var focus: AudioFocusRequest? = null
  /**
   * Held weakly so a view that has been removed is not kept alive by this module.
   */
  private var recordingGestureView: WeakReference<View>? = null

  init {
    context.addActivityEventListener(this)
    context.addLifecycleEventListener(this)
  }

  override fun getName() = "EvralinMedia"

  // Shields the recording control from system edge gestures while it is held.
  @ReactMethod fun recordingGestureTarget(tag: Int, promise: Promise) {
    // With no activity the promise resolves false rather than rejecting.
    val activity = context.currentActivity ?: return promise.resolve(false)
    activity.runOnUiThread {
      try {
        // Gesture exclusion rects need Android 10, so older versions report success without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@runOnUiThread promise.resolve(true)
        // The previous exclusion is always cleared first, so a tag of 0 or less acts as a pure
        // release.
        recordingGestureView?.get()?.setSystemGestureExclusionRects(emptyList())
        recordingGestureView = null
        if (tag <= 0) return@runOnUiThread promise.resolve(true)
        val view = requireNotNull(UIManagerHelper.getUIManager(context, UIManagerType.FABRIC)).resolveView(tag)
        val density = context.resources.displayMetrics.density
        // At density 2.75, maxSize is 264 px; a view that is larger, not laid out (width 0) or not
        // found fails the require, and the call resolves false.
        val maxSize = (96f * density).toInt()
        require(view != null && view.width in 1..maxSize && view.height in 1..maxSize)
        view.setSystemGestureExclusionRects(listOf(Rect(0, 0, view.width, view.height)))
        recordingGestureView = WeakReference(view)
        promise.resolve(true)
      } catch (_: Exception) {
        promise.resolve(false)
      }
    }
  }

  /**
   * The id must be 36 characters of lowercase hex and hyphens, so slashes and dots can never lead
   * outside dir; anything else throws IllegalArgumentException.
   */
  private fun file(id: String): File {
    require(id.matches(Regex("[a-f0-9-]{36}")))
    return File(dir, id)
  }

  /**
   * Resolves with the action's return value, which may be null. NativeAuthError becomes
   * HTTP_<status>, any other IOException becomes MEDIA_NETWORK, and any other Exception becomes
   * MEDIA_ERROR.
   */
  private fun task(promise: Promise, action: () -> Any?) {
    work.execute {
      try {
        promise.resolve(action())
      } catch (error: NativeAuthError) {
        promise.reject("HTTP_${error.status}", error.message)
      } catch (_: IOException) {
        promise.reject(
          "MEDIA_NETWORK",
          "Não foi possível transferir o arquivo. Confira a conexão e tente novamente.",
        )
      } catch (_: Exception) {
        promise.reject("MEDIA_ERROR", "Não foi possível concluir esta ação de mídia. Tente novamente.")
      }
    }
  }

  // Keeps the newest cached files up to 96 MiB, and none older than a day.
  private fun trimCache() {
    // Sorted newest first, so the running total only grows. Example: 60, 30 and 10 MiB files give
    // totals of 60, 90 and 100, so only the oldest is deleted. The file that crosses the limit is
    // deleted too.
    val keep = dir.listFiles()
      ?.filterNot { it == recording || it == exportFile }
      ?.sortedByDescending { it.lastModified() } ?: return
    var total = 0L
    // 86,400,000 ms is 24 hours.
    val cutoff = System.currentTimeMillis() - 86_400_000L
    keep.forEach {
      total += it.length()
      if (total > 96 * 1024 * 1024 || it.lastModified() < cutoff) it.delete()
    }
  }

  @ReactMethod fun pick(kind: String, promise: Promise) {
    val activity = context.currentActivity
    // A missing activity is reported with the same PICKER_BUSY code as a selection already in
    // progress.
    if (activity == null || picker != null)
      return promise.reject("PICKER_BUSY", "Conclua a seleção atual e tente novamente.")
    if (kind !in setOf("image", "gallery", "file", "camera", "video-camera"))
      return promise.reject("PICKER_KIND", "Escolha um tipo de mídia disponível.")
    picker = promise
    try {
      if (kind == "camera" || kind == "video-camera") {
        val video = kind == "video-camera"
        // Captures use a separate directory that trimCache and clear never list; onActivityResult
        // deletes the file after import or cancellation.
        val directory = File(context.cacheDir, "evralin-chat-capture").apply { mkdirs() }
        val file = File(directory, "${UUID.randomUUID()}${if (video) ".mp4" else ".jpg"}")
        // getUriForFile throws if no FileProvider with this authority covers the path, and the
        // catch below turns that into PICKER_UNAVAILABLE.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.media", file)
        captureFile = file
        captureMime = if (video) "video/mp4" else "image/jpeg"
        activity.startActivityForResult(Intent(
          if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
        ).putExtra(MediaStore.EXTRA_OUTPUT, uri).apply {
          // The clip data plus the grant flags give the camera app write access to the uri; the
          // import step revokes it in its finally block.
          clipData = ClipData.newRawUri("EVRALIN", uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          if (video) {
            // Low quality, a 120 s limit and an 8 MiB size limit keep a recording within the 8 MiB
            // cap that the import enforces.
            putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120)
            putExtra(MediaStore.EXTRA_SIZE_LIMIT, 8L * 1024 * 1024)
          }
        }, 4203)
        return
      }
      // On Android 13 and later the system photo picker gets no type filter here, so only the
      // allow-list at import limits what is accepted.
      val intent = if (kind == "gallery" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Intent(MediaStore.ACTION_PICK_IMAGES)
      } else {
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = if (kind == "image") "image/*" else "*/*"
          putExtra(
            Intent.EXTRA_MIME_TYPES,
            if (kind == "image") arrayOf("image/png", "image/jpeg", "image/webp")
            else if (kind == "gallery") arrayOf("image/png", "image/jpeg", "image/webp", "video/mp4")
            else arrayOf("application/pdf", "text/plain")
          )
        }
      }
      activity.startActivityForResult(intent, 4201)
    } catch (_: Exception) {
      picker = null
      // Undoes the capture state set before the launch failed.
      captureFile?.delete(); captureFile = null; captureMime = null
      promise.reject(
        "PICKER_UNAVAILABLE",
        "A câmera ou o seletor não está disponível neste aparelho. Você pode usar a galeria ou os documentos.",
      )
    }
  }

  @ReactMethod fun save(id: String, name: String, mime: String, promise: Promise) {
    val activity = context.currentActivity
    if (activity == null || picker != null)
      return promise.reject("PICKER_BUSY", "Conclua a seleção atual e tente novamente.")
    // A bad id or a missing file is rejected before picker is claimed.
    val source = try { file(id).also { require(it.isFile) } } catch (_: Exception) {
      return promise.reject("FILE_UNAVAILABLE", "Baixe o arquivo novamente.")
    }
    val allowed = setOf(
      "image/png", "image/jpeg", "image/webp", "image/gif", "video/mp4",
      "audio/mp4", "audio/webm", "application/pdf", "text/plain",
    )
    if (mime !in allowed) return promise.reject("EXPORT_UNAVAILABLE", "Formato indisponível para salvar.")
    picker = promise
    exportFile = source
    try {
      activity.startActivityForResult(
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = mime
          // The suggested name is capped at 100 characters.
          putExtra(Intent.EXTRA_TITLE, name.take(100))
        },
        4202,
      )
    } catch (_: Exception) {
      picker = null; exportFile = null
      promise.reject("EXPORT_UNAVAILABLE", "Não foi possível salvar o arquivo.")
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other request codes are left alone, and a result with no pending promise, as
    // after invalidate, is dropped.
    if (requestCode !in setOf(4201, 4202, 4203)) return
    val pending = picker ?: return
    picker = null
    // Only a capture result (4203) uses captureFile; picker results (4201) and export results
    // (4202) use the uri returned in data.
    val capture = if (requestCode == 4203) captureFile else null
    val captureKind = captureMime
    // Cleared here on the main thread, not on the work thread, so a capture started while this one
    // is imported keeps its own file and mime.
    captureFile = null; captureMime = null
    // A non-empty capture file means the camera wrote it. Otherwise the code falls back to
    // data?.data, which is usually null after a capture is cancelled, so the call resolves null
    // and the empty file is deleted.
    val uri = if (capture != null && capture.length() > 0L)
      FileProvider.getUriForFile(context, "${context.packageName}.media", capture)
    else data?.data
    // Cancellation resolves null instead of rejecting.
    if (resultCode != Activity.RESULT_OK || uri == null) {
      exportFile = null
      capture?.delete()
      return pending.resolve(null)
    }
    if (requestCode == 4202) {
      val source = exportFile; exportFile = null
      return task(pending) {
        requireNotNull(source)
        require(source.isFile)
        // Mode "wt" truncates the destination, so a longer old file leaves no stale tail after the
        // copy.
        context.contentResolver.openOutputStream(uri, "wt")!!.use { destination ->
          source.inputStream().use { it.copyTo(destination) }
        }
        true
      }
    }
    // Imports the chosen content into dir under a fresh UUID and resolves a JSON string with id,
    // name, mime, bytes and a file uri.
    task(pending) {
      trimCache()
      val id = UUID.randomUUID().toString()
      val target = file(id)
      try {
        // A capture uses the mime recorded when it was launched. Other sources ask the resolver,
        // and the octet-stream fallback then fails the allow-list.
        val mime = if (capture != null) captureKind!!
        else (context.contentResolver.getType(uri) ?: "application/octet-stream")
        require(
          mime in setOf("image/png", "image/jpeg", "image/webp", "video/mp4", "application/pdf", "text/plain"),
        )
        var name = "Anexo"
        // The reported size gives an early rejection, but providers may leave it out, so the copy
        // loop enforces the cap again.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
          ?.use {
            if (it.moveToFirst()) {
              name = it.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { i -> i >= 0 }
                ?.let(it::getString)?.take(100) ?: name
              val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
              if (sizeIndex >= 0 && !it.isNull(sizeIndex))
                require(it.getLong(sizeIndex) <= 8L * 1024 * 1024)
            }
          }
        // Counting during the copy stops an oversized stream after at most one extra 8192-byte
        // buffer, and the catch removes the partial file.
        var written = 0L
        context.contentResolver.openInputStream(uri)!!.use { input ->
          target.outputStream().use { output ->
            val buffer = ByteArray(8192)
            while (true) {
              val count = input.read(buffer)
              if (count < 0) break
              written += count
              require(written <= 8L * 1024 * 1024)
              output.write(buffer, 0, count)
            }
          }
        }
        require(target.length() > 0)
        // Only camera JPEGs are re-encoded. A bounds-only decode rejects images above 16 million
        // pixels: 4000x4000 passes, while 4001x4000 fails.
        if (capture != null && mime == "image/jpeg") {
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(target.absolutePath, bounds)
          require(bounds.outWidth > 0 && bounds.outHeight > 0 &&
            bounds.outWidth.toLong() * bounds.outHeight <= 16_000_000L)
          var sample = 1
          // The sample size doubles until both sides fit within 1600 px. For 4000x3000, a sample
          // of 2 gives 2000x1500, still too large, so it becomes 4 and gives 1000x750.
          while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
          // The orientation is read before the file is overwritten, because the re-encoded JPEG
          // carries no EXIF, so the rotation must be baked into the pixels.
          val orientation = ExifInterface(target.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
          )
          val bitmap = BitmapFactory.decodeFile(target.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
          }) ?: throw IllegalArgumentException()
          val turn = Matrix()
          when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> turn.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> turn.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> turn.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> turn.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> turn.postScale(1f, -1f)
            // Transpose is a 90° turn then a mirror, and transverse is a 270° turn then a mirror;
            // each postScale runs after the rotation.
            ExifInterface.ORIENTATION_TRANSPOSE -> { turn.postRotate(90f); turn.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { turn.postRotate(270f); turn.postScale(-1f, 1f) }
          }
          // createBitmap can return the same bitmap for an identity matrix, which is why the
          // finally block checks identity before recycling both.
          val fixed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, turn, true)
          try {
            target.outputStream().use { require(fixed.compress(Bitmap.CompressFormat.JPEG, 85, it)) }
            // The re-encoded photo must fit in 2 MiB, or the import fails and the file is deleted.
            require(target.length() <= 2L * 1024 * 1024)
            name = "Foto.jpg"
          } finally {
            if (fixed !== bitmap) fixed.recycle()
            bitmap.recycle()
          }
        }
        JSONObject().put("id", id).put("name", name).put("mime", mime)
          .put("bytes", target.length()).put("uri", Uri.fromFile(target).toString()).toString()
      } catch (error: Throwable) {
        // Only Exceptions delete the target; every Throwable is rethrown to task.
        if (error is Exception) target.delete()
        throw error
      } finally {
        // Whether the import succeeds or fails, a capture's uri grant is revoked and its temporary
        // file deleted.
        if (capture != null) {
          context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          capture.delete()
        }
      }
    }
  }

  @ReactMethod fun viewVideo(id: String, promise: Promise) {
    try {
      // Every failed check, including a non-null ActiveCallService.activeId, is reported with the
      // same VIDEO_UNAVAILABLE message.
      require(ActiveCallService.activeId == null)
      val source = file(id)
      require(source.isFile)
      val activity = requireNotNull(context.currentActivity)
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.media", source)
      // Starting an activity needs the UI thread; the promise settles there.
      activity.runOnUiThread {
        try {
          activity.startActivity(Intent(activity, EvralinVideoActivity::class.java).setData(uri))
          promise.resolve(true)
        } catch (_: Exception) { promise.reject("VIDEO_UNAVAILABLE", "Não foi possível abrir o vídeo.") }
      }
    } catch (_: Exception) {
      promise.reject("VIDEO_UNAVAILABLE", "Encerre a chamada antes de reproduzir o vídeo ou baixe o arquivo novamente.")
    }
  }

  @ReactMethod fun startRecording(promise: Promise) = task(promise) {
    val activity = requireNotNull(context.currentActivity)
    // All preconditions share one require, so any failure, including a missing RECORD_AUDIO grant
    // (which is not requested here), gives MEDIA_ERROR.
    require(activity.hasWindowFocus() && recorder == null && ActiveCallService.activeId == null &&
      context.checkSelfPermission(permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    // Playback stops first so the player and the microphone never run together.
    stopPlayer(); trimCache()
    val id = UUID.randomUUID().toString()
    // recording is set before the recorder starts so trimCache skips the growing file; the catch
    // below rolls it back.
    val target = file(id); recording = target
    val value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
    try {
      // MediaRecorder requires this order: source, format, encoder, output file, prepare, then
      // start.
      value.setAudioSource(MediaRecorder.AudioSource.MIC)
      value.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      value.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      value.setAudioEncodingBitRate(64_000); value.setAudioSamplingRate(48_000); value.setAudioChannels(1)
      // 121,000 ms is a limit of 121 seconds.
      value.setMaxDuration(121_000); value.setMaxFileSize(8L * 1024 * 1024)
      value.setOutputFile(target.absolutePath); value.prepare(); value.start()
      recorder = value; startedAt = System.currentTimeMillis()
    } catch (error: Exception) {
      value.release(); recording = null; target.delete(); throw error
    }
    true
  }

  private fun cancelRecord() {
    // stop throws when nothing was captured; that is ignored so the recorder is still released and
    // the file deleted.
    try { recorder?.stop() } catch (_: Exception) {}
    recorder?.release(); recorder = null
    recording?.delete(); recording = null
  }

  @ReactMethod fun cancelRecording(promise: Promise) = task(promise) { cancelRecord(); null }

  /**
   * The returned id is the file name, a UUID, so it works with upload, play and save. The duration
   * is wall-clock time: 12,345 ms gives 12.345. If stop fails, the file is deleted and the call
   * rejects.
   */
  @ReactMethod fun finishRecording(promise: Promise) = task(promise) {
    val current = requireNotNull(recording); val value = requireNotNull(recorder)
    try {
      value.stop()
      require(current.length() > 0)
      JSONObject().put("id", current.name).put("mime", "audio/mp4")
        .put("name", "Mensagem de voz.m4a").put("bytes", current.length())
        .put("duration", (System.currentTimeMillis() - startedAt) / 1000.0).toString()
    } catch (error: Exception) {
      current.delete(); throw error
    } finally { value.release(); recorder = null; recording = null }
  }

  @ReactMethod fun upload(route: String, id: String, mime: String, name: String, promise: Promise) =
    task(promise) { sessions.upload(route, file(id), mime, name).toString() }

  @ReactMethod fun download(route: String, promise: Promise) = task(promise) {
    trimCache(); val id = UUID.randomUUID().toString(); val destination = file(id)
    try {
      // The download goes into a fresh UUID file, and a failed or partial download deletes it.
      val mime = sessions.download(route, destination)
      JSONObject().put("id", id).put("mime", mime)
        .put("uri", Uri.fromFile(destination).toString()).put("bytes", destination.length()).toString()
    } catch (error: Exception) { destination.delete(); throw error }
  }

  private fun stopPlayer() {
    // Does nothing when no player is active, and also releases the focus request so it is not held
    // after playback.
    player?.release(); player = null; playingId = null
    focus?.let(audio::abandonAudioFocusRequest); focus = null
  }

  @ReactMethod fun play(id: String, promise: Promise) = task(promise) {
    // Refused while recording; any earlier playback is stopped so only one player and one focus
    // request exist.
    require(recorder == null); stopPlayer()
    val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(attributes).setOnAudioFocusChangeListener {
        // Focus-loss codes are negative, so any loss pauses playback on the worker thread.
        if (it < 0) work.execute { player?.pause() }
      }.build()
    require(audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
    // Focus is stored before the player is built so the failure path's stopPlayer abandons it.
    focus = request
    try {
      val value = MediaPlayer(); value.setAudioAttributes(attributes)
      value.setDataSource(file(id).absolutePath); value.prepare()
      value.setOnCompletionListener { work.execute { stopPlayer() } }
      value.start(); player = value; playingId = id
    } catch (error: Exception) { stopPlayer(); throw error }
    true
  }

  @ReactMethod fun playback(action: String, promise: Promise) = task(promise) {
    when (action) {
      "resume" -> {
        focus?.let {
          // Resume asks again for the focus stored by play and fails if it is refused.
          require(audio.requestAudioFocus(it) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        }
        player?.start()
      }
      "pause" -> player?.pause()
      "stop" -> stopPlayer()
      "status" -> Unit
      else -> throw IllegalArgumentException()
    }
    // With no player, the result is an empty id, playing false and zero for position and duration.
    JSONObject().put("id", playingId ?: "").put("playing", player?.isPlaying ?: false)
      .put("position", (player?.currentPosition ?: 0) / 1000.0)
      .put("duration", (player?.duration ?: 0) / 1000.0).toString()
  }

  @ReactMethod fun clear(promise: Promise) = task(promise) {
    // Removes every file in dir, including finished recordings and downloads; the capture
    // directory is not touched.
    cancelRecord(); stopPlayer(); dir.listFiles()?.forEach { it.delete() }
    null
  }

  /**
   * Going to the background discards a recording in progress and pauses playback.
   */
  override fun onHostPause() { work.execute { cancelRecord(); player?.pause() } }
  override fun onHostResume() = Unit
  override fun onHostDestroy() { work.execute { cancelRecord(); stopPlayer() } }
  override fun onNewIntent(intent: Intent) = Unit
  override fun invalidate() {
    context.removeActivityEventListener(this)
    context.removeLifecycleEventListener(this)
    picker?.reject("PICKER_CLOSED", "A seleção foi encerrada."); picker = null
    // Cleanup is queued before shutdown, which still runs tasks already submitted.
    work.execute { cancelRecord(); stopPlayer() }
    work.shutdown()
    super.invalidate()
  }
}
