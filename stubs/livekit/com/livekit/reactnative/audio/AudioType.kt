// Stand-in for LiveKit's React Native SDK, which cannot be built here: only the audio profile that EvralinApplication names.
package com.livekit.reactnative.audio

sealed class AudioType {
    /** Call-grade audio rather than media playback. */
    class CommunicationAudioType : AudioType()
}
