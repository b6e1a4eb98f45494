package com.evralin.hub

import android.content.Context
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

        @JvmStatic @Implementation
        fun load() {
            loaded = true
        }
    }
}

/**
 * The host that React Native builds runs Hermes, a native library: this one keeps the packages it
 * was handed and does nothing else.
 */
@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
    companion object {
        var packages: List<ReactPackage> = emptyList()

        @JvmStatic @Implementation
        fun getDefaultReactHost(
            context: Context, packageList: List<ReactPackage>, jsMainModulePath: String, jsBundleAssetPath: String,
            jsBundleFilePath: String?, jsRuntimeFactory: JSRuntimeFactory?, useDevSupport: Boolean,
            cxxReactPackageProviders: List<Function1<ReactContext, CxxReactPackage>>,
            exceptionHandler: Function1<Exception, Unit>, bindingsInstaller: BindingsInstaller?,
        ): ReactHost {
            packages = packageList
            return Proxy.newProxyInstance(ReactHost::class.java.classLoader, arrayOf(ReactHost::class.java)) { _, _, _ -> null } as ReactHost
        }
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
