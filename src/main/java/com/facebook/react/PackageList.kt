package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * What React Native's Gradle plugin generates for autolinking. This build has no Gradle, so the
 * project holds it: React Native's own package, and no autolinked native libraries.
 */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
