package com.evralin.hub

import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * React Native's part, as far as this package needs it: a React context on the running
 * application, the modules and view managers that EvralinPlatformPackage creates, and calls by
 * name with a Promise, as JS makes them.
 */
class JsHost(val context: BridgeReactContext = BridgeReactContext(RuntimeEnvironment.getApplication())) {
    val modules: Map<String, NativeModule> =
        EvralinPlatformPackage().createNativeModules(context).associateBy { it.name }
    val viewManagers = EvralinPlatformPackage().createViewManagers(context)

    /** Calls a @ReactMethod by name; the promise settles later. */
    fun send(module: String, method: String, vararg args: Any?): Answer {
        val target = modules.getValue(module)
        val answer = Answer()
        target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(target, *args, answer)
        return answer
    }

    /** Calls a @ReactMethod by name and waits for its promise. */
    fun call(module: String, method: String, vararg args: Any?) = send(module, method, *args).await()
}

/** A promise as JS sees it: a value, or a code and message. */
class Answer : Promise {
    private val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    /** Waits for the promise, running the main looper meanwhile. */
    fun await(): Answer {
        val until = System.currentTimeMillis() + 30_000
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            check(System.currentTimeMillis() < until) { "The promise never settled" }
            shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }

    override fun toString() = if (code == null) "resolve($value)" else "reject($code, $message)"

    override fun resolve(value: Any?) { this.value = value; done.countDown() }
    override fun reject(code: String, message: String?) { this.code = code; this.message = message; done.countDown() }
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    override fun reject(throwable: Throwable) = reject("ERROR", throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null as String?)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code ?: "ERROR", message)
    @Deprecated("As in Promise") override fun reject(message: String) = reject("ERROR", message)
}
