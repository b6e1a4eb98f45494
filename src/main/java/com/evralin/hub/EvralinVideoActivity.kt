package com.evralin.hub

import android.app.Activity
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays the video at the intent's data (a FileProvider uri from EvralinMediaModule.viewVideo) and
 * closes when it ends or cannot be played.
 */
class EvralinVideoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val video = VideoView(this)
        video.setMediaController(MediaController(this).apply { setAnchorView(video) })
        video.setOnCompletionListener { finish() }
        video.setOnErrorListener { _, _, _ -> finish(); true }
        setContentView(video)
        video.setVideoURI(intent.data)
        video.start()
    }
}
