// Stand-in for LiveKit's React Native SDK, which cannot be built here: only the setup call that EvralinApplication makes.
package com.livekit.reactnative

import android.app.Application
import com.livekit.reactnative.audio.AudioType

object LiveKitReactNative {
    /** The audio profile that calls will use, once setup has run. */
    var audioType: AudioType? = null
        private set

    @JvmStatic
    fun setup(application: Application, audioType: AudioType) {
        this.audioType = audioType
    }
}
