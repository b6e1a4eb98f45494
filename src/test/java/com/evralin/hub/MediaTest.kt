package com.evralin.hub

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.VideoView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.UIManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/** The document picker's side: each document is a file in [folder], typed by [types]. */
class Documents : ContentProvider() {
    companion object {
        lateinit var folder: File
        val types = mutableMapOf<String, String>()
        fun uri(name: String): Uri = Uri.parse("content://documents/$name")
    }

    private fun file(uri: Uri) = File(folder, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun getType(uri: Uri) = types[uri.lastPathSegment]
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = freshHost()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    private val cache = File(app.cacheDir, "evralin-chat-media")

    init {
        host.context.onHostResume(activity)
        Documents.folder = File(app.filesDir, "documents").apply { mkdirs() }
        Robolectric.setupContentProvider(Documents::class.java, "documents")
    }

    private fun json(answer: Answer) = JSONObject(answer.value as String)

    /** The user picks [name] in the picker that the module opened. */
    private fun answerPicker(requestCode: Int, uri: Uri?, result: Int = Activity.RESULT_OK): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        host.context.onActivityResult(activity, requestCode, result, uri?.let { Intent().setData(it) })
        return started.intent
    }

    private fun document(name: String, type: String, bytes: ByteArray): Uri {
        File(Documents.folder, name).writeBytes(bytes)
        Documents.types[name] = type
        return Documents.uri(name)
    }

    private fun pickFile(name: String, type: String, bytes: ByteArray): Answer {
        val answer = host.send("EvralinMedia", "pick", "file")
        answerPicker(4201, document(name, type, bytes))
        return answer.await()
    }

    @Test fun pickCopiesTheDocumentIntoTheCache() {
        val answer = host.send("EvralinMedia", "pick", "file")
        assertEquals("PICKER_BUSY", host.call("EvralinMedia", "pick", "image").code)
        val intent = answerPicker(4201, document("nota.txt", "text/plain", "olá".toByteArray()))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        val picked = json(answer.await())
        assertEquals("nota.txt", picked.getString("name"))
        assertEquals("text/plain", picked.getString("mime"))
        assertArrayEquals("olá".toByteArray(), File(cache, picked.getString("id")).readBytes())
        assertEquals("PICKER_KIND", host.call("EvralinMedia", "pick", "audio").code)
        val cancelled = host.send("EvralinMedia", "pick", "file")
        answerPicker(4201, null, Activity.RESULT_CANCELED)
        assertEquals(null, cancelled.await().value)
    }

    @Test fun pickRefusesOtherTypesAndLargeFilesLeavingNoFile() {
        assertEquals("MEDIA_ERROR", pickFile("a.gif", "image/gif", ByteArray(10)).code)
        assertEquals("MEDIA_ERROR", pickFile("a.pdf", "application/pdf", ByteArray(8 * 1024 * 1024 + 1)).code)
        assertEquals(0, cache.listFiles()!!.size)
    }

    /** Starts a camera capture, and the camera app writes a [width]x[height] photo to the output it was handed. */
    private fun takePhoto(width: Int, height: Int): Pair<Answer, Intent> {
        val answer = host.send("EvralinMedia", "pick", "camera")
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        app.contentResolver.openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return answer to intent
    }

    @Test fun cameraPhotoIsTurnedShrunkAndReencoded() {
        // The camera app writes a 2000x1000 photo taken with the phone turned.
        val (answer, intent) = takePhoto(2000, 1000)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val capture = File(app.cacheDir, "evralin-chat-capture/${output.lastPathSegment}")
        ExifInterface(capture.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        host.context.onActivityResult(activity, 4203, Activity.RESULT_OK, null)
        val photo = json(answer.await())
        assertEquals("Foto.jpg", photo.getString("name"))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(cache, photo.getString("id")).path, bounds)
        assertEquals(listOf(500, 1000, "image/jpeg"), listOf(bounds.outWidth, bounds.outHeight, bounds.outMimeType))
        assertTrue(!capture.exists())
    }

    @Test fun secondCameraCaptureKeepsItsFileWhileTheFirstPhotoIsImported() {
        // The work thread is held, so the first photo is still waiting there when the second capture starts.
        val hold = CountDownLatch(1)
        val work = EvralinMediaModule::class.java.getDeclaredField("work").apply { isAccessible = true }
        (work.get(host.modules.getValue("EvralinMedia")) as Executor).execute { hold.await() }
        val first = takePhoto(20, 10).first
        host.context.onActivityResult(activity, 4203, Activity.RESULT_OK, null)
        val second = takePhoto(20, 10).first
        hold.countDown()
        assertEquals("Foto.jpg", json(first.await()).getString("name"))
        host.context.onActivityResult(activity, 4203, Activity.RESULT_OK, null)
        assertEquals("Foto.jpg", json(second.await()).getString("name"))
        assertEquals(0, File(app.cacheDir, "evralin-chat-capture").listFiles()!!.size)
    }

    @Test fun saveWritesTheCachedFileToTheChosenDocument() {
        val id = json(pickFile("nota.txt", "text/plain", "conteúdo".toByteArray())).getString("id")
        assertEquals("EXPORT_UNAVAILABLE", host.call("EvralinMedia", "save", id, "nota.txt", "application/zip").code)
        val answer = host.send("EvralinMedia", "save", id, "nota.txt", "text/plain")
        val target = document("saved.txt", "text/plain", "antigo e mais longo".toByteArray())
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answerPicker(4202, target).action)
        assertEquals(true, answer.await().value)
        assertEquals("conteúdo", File(Documents.folder, "saved.txt").readText())
    }

    @Test fun videoOpensThePlayerUnlessACallRuns() {
        val id = json(pickFile("nota.txt", "text/plain", "x".toByteArray())).getString("id")
        assertEquals("resolve(true)", host.call("EvralinMedia", "viewVideo", id).toString())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("content://com.evralin.hub.media/media/$id", intent.dataString)
        val player = Robolectric.buildActivity(EvralinVideoActivity::class.java, intent).setup().get()
        val video = player.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as VideoView }
        assertEquals(intent.dataString, shadowOf(video).videoURIString)
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertTrue(player.isFinishing)
        Robolectric.buildService(ActiveCallService::class.java, Intent().putExtra("id", "room-1")).create().startCommand(0, 1)
        assertEquals("VIDEO_UNAVAILABLE", host.call("EvralinMedia", "viewVideo", id).code)
    }

    @Test fun voiceMessageRecordsFinishesAndCancels() {
        assertEquals("MEDIA_ERROR", host.call("EvralinMedia", "startRecording").code)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, host.call("EvralinMedia", "startRecording").value)
        assertEquals("MEDIA_ERROR", host.call("EvralinMedia", "startRecording").code)
        // The microphone's part: Robolectric's recorder writes nothing to the file it was given.
        (host.modules.getValue("EvralinMedia").let { m -> m.javaClass.getDeclaredField("recording").apply { isAccessible = true }.get(m) } as File).writeBytes(ByteArray(100))
        val voice = json(host.call("EvralinMedia", "finishRecording"))
        assertEquals(listOf("audio/mp4", 100), listOf(voice.getString("mime"), voice.getInt("bytes")))
        assertTrue(voice.getDouble("duration") >= 0)
        host.call("EvralinMedia", "startRecording")
        host.call("EvralinMedia", "cancelRecording")
        assertEquals(listOf(voice.getString("id")), cache.list()!!.toList())
    }

    @Test fun recordingGestureTargetShieldsTheResolvedView() {
        val small = View(activity).apply { layout(0, 0, 40, 40) }
        val large = View(activity).apply { layout(0, 0, 400, 400) }
        val uiManager = mock(UIManager::class.java)
        `when`(uiManager.resolveView(7)).thenReturn(small)
        `when`(uiManager.resolveView(8)).thenReturn(large)
        val bridgeless = object : BridgeReactContext(app) {
            override fun isBridgeless() = true
            override fun getFabricUIManager() = uiManager
        }
        val host = JsHost(bridgeless)
        bridgeless.onHostResume(activity)
        assertEquals(true, host.call("EvralinMedia", "recordingGestureTarget", 7).value)
        assertEquals(listOf(Rect(0, 0, 40, 40)), small.systemGestureExclusionRects)
        assertEquals(false, host.call("EvralinMedia", "recordingGestureTarget", 8).value)
        assertEquals(emptyList<Rect>(), small.systemGestureExclusionRects)
        host.call("EvralinMedia", "recordingGestureTarget", 7)
        assertEquals(true, host.call("EvralinMedia", "recordingGestureTarget", 0).value)
        assertEquals(emptyList<Rect>(), small.systemGestureExclusionRects)
    }

    @Test fun playbackPlaysPausesResumesAndStops() {
        val id = json(pickFile("nota.txt", "text/plain", "x".toByteArray())).getString("id")
        // The decoder's part: the file holds 3 s of audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(cache, id).path), ShadowMediaPlayer.MediaInfo(3_000, 0))
        assertEquals(true, host.call("EvralinMedia", "play", id).value)
        fun status(action: String) = json(host.call("EvralinMedia", "playback", action))
        assertEquals(listOf(id, true, 3.0), status("status").let { listOf(it.getString("id"), it.getBoolean("playing"), it.getDouble("duration")) })
        assertEquals(false, status("pause").getBoolean("playing"))
        assertEquals(true, status("resume").getBoolean("playing"))
        assertEquals("", status("stop").getString("id"))
        assertEquals("MEDIA_ERROR", host.call("EvralinMedia", "playback", "rewind").code)
        host.call("EvralinMedia", "clear")
        assertEquals(0, cache.listFiles()!!.size)
    }

    @Test fun attachmentsUploadAndDownloadThroughTheHub() {
        host.signIn()
        val id = json(pickFile("nota.txt", "text/plain", "anexo".toByteArray())).getString("id")
        val route = "/api/chat/conversations/c1/attachments"
        val sent = json(host.call("EvralinMedia", "upload", route, id, "text/plain", "nota final.txt"))
        assertEquals("nota final.txt", sent.getString("name"))
        val received = json(host.call("EvralinMedia", "download", sent.getString("url")))
        assertEquals("text/plain", received.getString("mime"))
        assertEquals("anexo", File(cache, received.getString("id")).readText())
        val zip = json(host.call("EvralinMedia", "upload", route, id, "application/zip", "a.zip"))
        assertEquals("MEDIA_ERROR", host.call("EvralinMedia", "download", zip.getString("url")).code)
        assertEquals(2, cache.listFiles()!!.size)
    }
}
