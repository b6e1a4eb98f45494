// Stand-in for LiveKit's React Native SDK, which cannot be built here: only the setup call that EvralinApplication makes.
package com.livekit.reactnative

import android.app.Application
import com.livekit.reactnative.audio.AudioType

object LiveKitReactNative {
    /** LiveKit would prepare its audio engine for this profile; without LiveKit there is none. */
    @JvmStatic
    fun setup(application: Application, audioType: AudioType) = Unit
}
