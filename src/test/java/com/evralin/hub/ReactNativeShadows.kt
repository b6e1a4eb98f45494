package com.evralin.hub

import android.content.Context
import android.content.Intent
import com.facebook.react.ReactRootView
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.internal.featureflags.ReactNativeNewArchitectureFeatureFlagsDefaults
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import java.lang.reflect.Proxy
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** React Native's native libraries do not load on a JVM: loading them is a no-op here. */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        var initialized = false

        @JvmStatic @Implementation
        fun init(context: Context, mapping: ExternalSoMapping) {
            initialized = true
        }
    }
}

@Implements(DefaultNewArchitectureEntryPoint::class)
class ShadowNewArchitectureEntryPoint {
    companion object {
        var loaded = false

        /** As the real one, turns on the new architecture's feature flags, here without native code. */
        @JvmStatic @Implementation
        fun load() {
            ReactNativeFeatureFlagsForTests.setUp()
            ReactNativeFeatureFlags.override(ReactNativeNewArchitectureFeatureFlagsDefaults())
            loaded = true
        }
    }
}

/**
 * The host that React Native builds runs Hermes, a native library: this one keeps the packages, the
 * surfaces' component names and the links it was handed, and gives each surface
 * a bare root view; it runs no JS.
 */
@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
    companion object {
        var packages: List<ReactPackage> = emptyList()
        val surfaces = mutableListOf<String>()
        val links = mutableListOf<Intent>()

        @JvmStatic @Implementation
        fun getDefaultReactHost(
            context: Context, packageList: List<ReactPackage>, jsMainModulePath: String, jsBundleAssetPath: String,
            jsBundleFilePath: String?, jsRuntimeFactory: JSRuntimeFactory?, useDevSupport: Boolean,
            cxxReactPackageProviders: List<Function1<ReactContext, CxxReactPackage>>,
            exceptionHandler: Function1<Exception, Unit>, bindingsInstaller: BindingsInstaller?,
        ): ReactHost {
            packages = packageList
            surfaces.clear()
            links.clear()
            return standIn(ReactHost::class.java) { name, args ->
                when (name) {
                    "createSurface" -> surface(args[0] as Context, args[1] as String)
                    "onNewIntent" -> links.add(args[0] as Intent)
                    "onBackPressed" -> false
                    else -> null
                }
            }
        }

        private fun surface(context: Context, moduleName: String): ReactSurface {
            surfaces += moduleName
            val view = ReactRootView(context)
            return standIn(ReactSurface::class.java) { name, _ ->
                when (name) {
                    "getView" -> view
                    "getModuleName" -> moduleName
                    "getContext" -> context
                    "isRunning" -> false
                    else -> null
                }
            }
        }

        /** An instance of [type] whose methods answer [answer]'s value where they return one. */
        private fun <T> standIn(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                answer(method.name, args ?: emptyArray()).takeIf { method.returnType != Void.TYPE }
            })
    }
}

/** Arguments builds native maps; JS-side values are plain Java maps here. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}
