/*
 * Stand-in for React Native's bridge (react-android is not served here): the bridge types that
 * the modules use, with only the members they call, plus what a host needs to deliver events to
 * JS and host lifecycle changes to the modules.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArraySet

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/**
 * Wraps the app's Android context. jsEmitter is the JS side: while it is set, the React instance
 * counts as active and getJSModule hands it out.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val listeners = CopyOnWriteArraySet<LifecycleEventListener>()
  @Volatile var jsEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

  fun hasActiveReactInstance() = jsEmitter != null
  fun <T> getJSModule(type: Class<T>): T = type.cast(jsEmitter)
  fun addLifecycleEventListener(listener: LifecycleEventListener) { listeners.add(listener) }
  fun removeLifecycleEventListener(listener: LifecycleEventListener) { listeners.remove(listener) }
  fun onHostPause() = listeners.forEach { it.onHostPause() }
  fun onHostDestroy() = listeners.forEach { it.onHostDestroy() }
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null
  override fun invalidate() = Unit
}

/**
 * A map that holds what is put into it, in insertion order.
 */
class WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  fun putString(key: String, value: String?) { values[key] = value }
  fun putDouble(key: String, value: Double) { values[key] = value }
  fun putInt(key: String, value: Int) { values[key] = value }
  fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun putMap(key: String, value: WritableMap?) { values[key] = value }
  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
  override fun toString() = values.toString()
}

object Arguments {
  fun createMap() = WritableMap()
}
