package com.evralin.hub

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.AudioType

class EvralinApplication : Application(), ReactApplication {
  /**
   * Built on first access rather than at construction, because applicationContext is only
   * available once the Application is attached.
   */
  override val reactHost: ReactHost by lazy {
    DefaultReactHost.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here, for example:
          add(EvralinPlatformPackage())
        },
      useDevSupport = false,
    )
  }

  override fun onCreate() {
    super.onCreate()
    EvralinPush.initialize(this)
    // Calls run on LiveKit. Start its audio engine with the communication audio
    // profile (call-grade audio instead of media mode).
    LiveKitReactNative.setup(this, AudioType.CommunicationAudioType())
    // Runs after push and LiveKit setup, so both are in place before React Native starts loading.
    loadReactNative(this)
  }
}
