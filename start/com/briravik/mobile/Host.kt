/*
 * Does React Native's part and the device's for the two modules under Robolectric, for the start
 * and the tests. The modules come only from their packages; calls are made by @ReactMethod name as
 * the JS bridge makes them, events reach JS through the context's emitter, and each "pcm" event is
 * acknowledged as it arrives, as the audio module asks of JS.
 */
package com.briravik.mobile

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioManager
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

class Rejection(val code: String, message: String?) : Exception("$code $message")

class Host(microphone: InputStream? = null, speaker: OutputStream? = null, private val out: (String) -> Unit = ::println) {
  val app = RuntimeEnvironment.getApplication()
  val context = ReactApplicationContext(app)
  val modules: Map<String, NativeModule> =
    (MihouUpdatePackage().createNativeModules(context) + MihouRealtimeAudioPackage().createNativeModules(context)).associateBy { it.getName() }
  val events = CopyOnWriteArrayList<Map<String, Any?>>()
  /** Whether JS acknowledges each "pcm" event as it arrives. */
  @Volatile var acknowledging = true

  init {
    context.jsEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
      val payload = (data as WritableMap).toHashMap()
      events.add(payload + ("event" to name))
      out("event $name $data")
      if (payload["type"] == "pcm" && acknowledging) call("MihouRealtimeAudio", "acknowledge", payload["sessionId"], payload["sequence"])
    }
    ShadowAudioRecord.setSource(Microphone(microphone))
    ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> speaker?.write(bytes) }
  }

  /** The installed app's signing certificate, as a device holds it. */
  fun sign(certificate: File) {
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
      SigningInfo(3, listOf(Signature(certificate.readBytes())), emptyList(), emptyList())
  }

  /**
   * Calls a module's @ReactMethod by name with the arguments converted to its parameters' types,
   * adding a Promise where it takes one. Returns that promise's result, or null without one.
   */
  fun call(module: String, method: String, vararg args: Any?): CompletableFuture<Any?>? {
    val target = modules.getValue(module)
    val function = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val reply = function.parameterTypes.lastOrNull()?.takeIf { it == Promise::class.java }?.let { Reply("$module.$method") }
    val values = function.parameterTypes.zip(args.toList() + reply).map { (type, value) ->
      when {
        value !is String -> value
        type == Double::class.javaPrimitiveType -> value.toDouble()
        type == Boolean::class.javaPrimitiveType -> value.toBooleanStrict()
        else -> value
      }
    }
    function.invoke(target, *values.toTypedArray())
    return reply?.result
  }

  /** The device's and the host's part where a person or the system acts. */
  fun act(action: String, value: String? = null) {
    when (action) {
      "grant" -> shadowOf(app).grantPermissions(value)
      "deny" -> shadowOf(app).denyPermissions(value)
      "install-apps" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(value == "on")
      "background" -> context.onHostPause()
      "destroy" -> context.onHostDestroy()
      "invalidate" -> modules.values.forEach { it.invalidate() }
      "focus-loss" -> shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
      else -> throw IllegalArgumentException("unknown action $action")
    }
  }

  /** Prints and hands back the activities started since the last call. */
  fun activities() = generateSequence { shadowOf(app).nextStartedActivity }.toList().onEach {
    out("activity ${it.action} data=${it.data} type=${it.type} flags=0x${Integer.toHexString(it.flags)}")
  }

  inner class Reply(private val label: String) : Promise {
    val result = CompletableFuture<Any?>()
    override fun resolve(value: Any?) { out("$label resolved $value"); result.complete(value) }
    override fun reject(code: String, message: String?) = reject(code, message, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) {
      out("$label rejected $code $message")
      result.completeExceptionally(Rejection(code, message))
    }
  }

  /**
   * A microphone that gives its input at a live one's pace, 16 kHz mono 16-bit (32000 bytes a
   * second), and silence once the input has ended.
   */
  private class Microphone(private val input: InputStream?) : ShadowAudioRecord.AudioRecordSource {
    private var due = 0L

    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
      due = maxOf(due, System.nanoTime()) + size * 31_250L
      Thread.sleep(maxOf(0, (due - System.nanoTime()) / 1_000_000))
      data.fill(0, offset, offset + size)
      var filled = 0
      while (input != null && filled < size) {
        val read = input.read(data, offset + filled, size - filled)
        if (read < 0) break
        filled += read
      }
      return size
    }
  }
}
