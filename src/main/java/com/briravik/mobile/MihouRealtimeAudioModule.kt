/*
 * Runs one full-duplex voice session for the JS layer at a time. It captures 16 kHz mono 16-bit
 * PCM from the microphone and sends it to JS as base64 events, and it plays 24 kHz mono 16-bit PCM
 * chunks that JS pushes in. prepare builds the recorder, track, echo canceler, communication mode
 * and audio focus, and publishes the session in current. start launches a capture thread, and play
 * queues decoded chunks on a single output executor. Every call checks its id against current, and
 * every error, focus loss or backgrounding ends in clear, which tears down once and restores the
 * earlier audio settings. Calls are expected in the order prepare, start, then play, acknowledge,
 * setMuted or clearPlayback, and finally stop.
 */
package com.briravik.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class MihouRealtimeAudioModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {
  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName() = "MihouRealtimeAudio"
  /**
   * These are the same rates prepare hard-codes, so JS can match the capture and playback formats.
   */
  override fun getConstants(): MutableMap<String, Any> =
    mutableMapOf("protocol" to 1, "inputRate" to 16000, "outputRate" to 24000)

  /**
   * Holds everything one call owns. oldMode and oldSpeaker are read before prepare changes the
   * AudioManager, so clear can put them back.
   */
  private class Session(
    val id: String,
    val recorder: AudioRecord,
    val player: AudioTrack,
    val manager: AudioManager,
    val oldMode: Int,
    val oldSpeaker: Boolean
  ) {
    var echo: AcousticEchoCanceler? = null
    // Stored as Any and cast only behind the API 26 check in clear.
    var focusRequest: Any? = null
    val stopped = AtomicBoolean(false)
    val started = AtomicBoolean(false)
    val muted = AtomicBoolean(false)
    // sequence counts frames sent to JS and acknowledged is the highest one JS confirmed. The
    // capture thread treats their difference as the backlog.
    val sequence = AtomicLong(0)
    val acknowledged = AtomicLong(0)
    // Bytes accepted by play but not yet finished writing. play adds them on submit and the write
    // task's finally subtracts them.
    val outputBytes = AtomicInteger(0)
    // Bumped by clearPlayback so queued writes from earlier chunks are dropped
    val playbackEpoch = AtomicInteger(0)
  }

  /**
   * Volatile because it is read from bridge threads, the capture thread, the output executor and
   * the focus callback. It is null when no session exists.
   */
  @Volatile private var current: Session? = null
  /**
   * A single thread writes chunks to the track in the order play accepted them.
   */
  private val output = Executors.newSingleThreadExecutor()
  /**
   * Any negative change ends the session, which covers loss, transient loss and ducking. Gains are
   * ignored.
   */
  private val focusListener = AudioManager.OnAudioFocusChangeListener { focus ->
    if (focus < 0) current?.let { fail(it, "音频焦点已变化，原通话已停止") }
  }

  private fun event(
    session: Session,
    type: String,
    message: String? = null,
    pcm: String? = null,
    sequence: Long? = null
  ) {
    // Events are dropped when no JS instance is active.
    if (!context.hasActiveReactInstance()) return
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
      "MihouRealtimeAudio",
      Arguments.createMap().apply {
        putString("sessionId", session.id)
        putString("type", type)
        message?.let { putString("message", it) }
        pcm?.let { putString("pcm", it) }
        // The bridge carries numbers as doubles; acknowledge converts the value back to a Long.
        sequence?.let { putDouble("sequence", it.toDouble()) }
      }
    )
  }

  /**
   * Returns current only for a matching, unstopped session. Otherwise it throws, and callers turn
   * that into a promise rejection.
   */
  private fun own(id: String): Session =
    current?.takeIf { it.id == id && !it.stopped.get() }
      ?: throw IllegalStateException("原实时音频会话不可用")

  private fun clear(session: Session) {
    // compareAndSet makes teardown run exactly once, even when stop, fail, lifecycle callbacks and
    // worker threads race. Later calls return immediately.
    if (!session.stopped.compareAndSet(false, true)) return
    // The identity check keeps a late clear of an old session from dropping a newer one.
    synchronized(this) { if (current === session) current = null }
    runCatching { session.recorder.stop() }
    runCatching { session.recorder.release() }
    // Taking the player lock waits out any write in progress in play's task, so the track is never
    // released mid-write. The write loop then sees stopped.
    synchronized(session.player) {
      runCatching {
        session.player.pause()
        session.player.flush()
        session.player.stop()
      }
      runCatching { session.player.release() }
    }
    runCatching { session.echo?.release() }
    runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && session.focusRequest != null)
        session.manager.abandonAudioFocusRequest(session.focusRequest as AudioFocusRequest)
      else session.manager.abandonAudioFocus(focusListener)
    }
    // Restores the mode and speaker state captured in prepare.
    runCatching {
      session.manager.mode = session.oldMode
      session.manager.isSpeakerphoneOn = session.oldSpeaker
    }
  }

  /**
   * Clears first, so the session is already stopped when JS receives the error event.
   */
  private fun fail(session: Session, message: String) {
    clear(session)
    event(session, "error", message)
  }

  @ReactMethod
  fun validateSession(id: String, promise: Promise) {
    try {
      own(id)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("REALTIME_AUDIO_SESSION", e.message, e)
    }
  }

  @ReactMethod
  fun prepare(id: String, promise: Promise) {
    var session: Session? = null
    var recorder: AudioRecord? = null
    var player: AudioTrack? = null
    try {
      // The id must be a lowercase 8-4-4-4-12 hex string with 4 as the version digit and 8, 9, a
      // or b as the variant digit.
      if (!Regex("^[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$")
          .matches(id))
        throw IllegalArgumentException("音频会话编号无效")
      // Only one session may exist; JS must stop the previous one first.
      if (current != null) throw IllegalStateException("已有原实时音频会话，请先结束")
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED)
        throw IllegalStateException("尚未允许麦克风")
      val inputSize =
        AudioRecord.getMinBufferSize(
          16000,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT
        )
      val outputSize =
        AudioTrack.getMinBufferSize(
          24000,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT
        )
      // getMinBufferSize returns a negative error code when the format is unsupported.
      if (inputSize <= 0 || outputSize <= 0) throw IllegalStateException("设备不支持原实时音频格式")
      // The buffer is at least 6400 bytes, which is 200 ms at 16000 samples × 2 bytes. Otherwise
      // it is twice the minimum.
      recorder =
        AudioRecord(
          MediaRecorder.AudioSource.VOICE_COMMUNICATION,
          16000,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          maxOf(inputSize * 2, 6400)
        )
      // The floor of 9600 bytes is likewise 200 ms at 24 kHz, i.e. 48000 bytes per second × 0.2.
      player =
        AudioTrack.Builder()
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
          )
          .setAudioFormat(
            AudioFormat.Builder()
              .setSampleRate(24000)
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build()
          )
          .setBufferSizeInBytes(maxOf(outputSize * 2, 9600))
          .setTransferMode(AudioTrack.MODE_STREAM)
          .build()
      // A bad configuration can show up only as an uninitialized state, so the state is checked
      // explicitly.
      if (recorder.state != AudioRecord.STATE_INITIALIZED ||
        player.state != AudioTrack.STATE_INITIALIZED)
        throw IllegalStateException("实时音频设备初始化失败")
      val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      session =
        Session(
          id,
          recorder,
          player,
          manager,
          manager.mode,
          manager.isSpeakerphoneOn
        )
      // Published before the echo, mode and focus changes. A failure below then goes through
      // clear, which undoes them and releases both devices.
      current = session
      if (AcousticEchoCanceler.isAvailable()) {
        session.echo = AcousticEchoCanceler.create(recorder.audioSessionId)
        session.echo?.setEnabled(true)
      }
      manager.mode = AudioManager.MODE_IN_COMMUNICATION
      manager.isSpeakerphoneOn = true
      val focus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
          )
          .setOnAudioFocusChangeListener(focusListener)
          .build()
          .also {
            session.focusRequest = it
          }
          .let { manager.requestAudioFocus(it) }
      } else {
        @Suppress("DEPRECATION")
        manager.requestAudioFocus(
          focusListener,
          AudioManager.STREAM_VOICE_CALL,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
      }
      // The focus listener may already have stopped the session
      if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED || session.stopped.get())
        throw IllegalStateException("未获得实时音频焦点")
      promise.resolve(true)
    } catch (e: Exception) {
      // Once a session exists, clear releases and restores everything. Before that, only the
      // recorder and player may exist, so they are released directly.
      session?.let { clear(it) }
        ?: run {
          runCatching { recorder?.release() }
          runCatching { player?.release() }
        }
      promise.reject("REALTIME_AUDIO_PREPARE", e.message, e)
    }
  }

  @ReactMethod
  fun start(id: String, promise: Promise) {
    try {
      val session = own(id)
      // The started flag blocks a second capture thread for the same session.
      if (!session.started.compareAndSet(false, true))
        throw IllegalStateException("原实时音频已开始")
      // The track plays before recording starts, so chunks from play can be heard as soon as start
      // resolves.
      session.player.play()
      session.recorder.startRecording()
      // startRecording can fail without throwing, so the recording state is checked.
      if (session.recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING)
        throw IllegalStateException("麦克风启动失败")
      Thread({
        // 1280 bytes = 640 samples = 40 ms of 16 kHz mono PCM
        val buffer = ByteArray(1280)
        // offset accumulates partial reads, and only full 1280-byte frames are emitted.
        var offset = 0
        var milliseconds = 0L
        try {
          while (!session.stopped.get()) {
            val read = session.recorder.read(buffer, offset, buffer.size - offset, AudioRecord.READ_BLOCKING)
            // A non-positive read is an error code. An odd count would break 16-bit sample
            // alignment.
            if (read <= 0 || read % 2 != 0)
              throw IllegalStateException("实时麦克风读取中断")
            offset += read
            if (offset < buffer.size) continue
            offset = 0
            milliseconds += 40
            // 300000 ms is 7500 frames of 40 ms. The clock advances before the mute check, so
            // muted time counts too.
            if (milliseconds > 300_000) throw IllegalStateException("原通话已达到前台时长上限")
            // Muted frames are read and discarded without using a sequence number.
            if (session.muted.get()) continue
            // With acknowledged at 4, sequence 30 gives 26 > 25 and stops the session. That allows
            // about one second of unconfirmed frames.
            val sequence = session.sequence.incrementAndGet()
            // Stop when too many frames are unacknowledged by JS
            if (sequence - session.acknowledged.get() > 25)
              throw IllegalStateException("实时音频发送拥塞，原通话已停止")
            event(
              session,
              "pcm",
              pcm = Base64.encodeToString(buffer, Base64.NO_WRAP),
              sequence = sequence
            )
          }
        } catch (_: Exception) {
          // Errors after stop, such as a read on a released recorder, are ignored. Only an
          // unexpected failure reports.
          if (!session.stopped.get()) fail(session, "实时麦克风或传输中断，原通话已停止")
        }
      }, "mihou-realtime-input").start()
      promise.resolve(true)
    } catch (e: Exception) {
      // Only a session with this id is torn down; a mismatched id just rejects.
      current?.takeIf { it.id == id }?.let { fail(it, "实时音频启动失败") }
      promise.reject("REALTIME_AUDIO_START", e.message, e)
    }
  }

  @ReactMethod
  fun acknowledge(id: String, sequence: Double) {
    // Unknown or stopped ids are ignored, and there is no promise to reject.
    val session = current?.takeIf { it.id == id && !it.stopped.get() } ?: return
    val number = sequence.toLong()
    // Only integral values that advance acknowledged without passing what was sent are taken. With
    // acknowledged 10 and sequence 12, 11.0 is accepted; 10.0, 11.5 and 13.0 are ignored.
    if (sequence == number.toDouble() && number > session.acknowledged.get() &&
      number <= session.sequence.get()
    )
      session.acknowledged.set(number)
  }

  @ReactMethod
  fun setMuted(id: String, value: Boolean) {
    // Only the capture thread reads this flag; playback is unaffected.
    current?.takeIf { it.id == id && !it.stopped.get() }?.muted?.set(value)
  }

  @ReactMethod
  fun play(id: String, pcm: String, promise: Promise) {
    try {
      val session = own(id)
      if (!session.started.get()) throw IllegalStateException("原实时音频尚未开始")
      // 349528 characters is the base64 length of 262144 bytes, i.e. 87382 groups of 4. The regex
      // rejects whitespace and stray characters.
      if (pcm.length > 349_528 || !Regex("^[A-Za-z0-9+/]+={0,2}$").matches(pcm))
        throw IllegalArgumentException("实时播放分段无效")
      val bytes = Base64.decode(pcm, Base64.NO_WRAP)
      if (bytes.isEmpty() || bytes.size % 2 != 0 || bytes.size > 256 * 1024 ||
        Base64.encodeToString(bytes, Base64.NO_WRAP) != pcm
      ) {
        throw IllegalArgumentException("实时播放PCM无效")
      }
      // 192000 bytes is 4 seconds of 24 kHz 16-bit mono audio. The bytes are reserved before
      // queuing.
      if (session.outputBytes.addAndGet(bytes.size) > 192_000)
        throw IllegalStateException("实时播放积压，原通话已停止")
      // The epoch is captured at submit time; clearPlayback bumps it so this task stops writing.
      val epoch = session.playbackEpoch.get()
      output.execute {
        try {
          var offset = 0
          while (offset < bytes.size && !session.stopped.get() &&
            session.playbackEpoch.get() == epoch
          ) {
            // The write is non-blocking, so the lock is never held while the track buffer is full.
            // A return of 0 sleeps 5 ms and retries, which lets clear and clearPlayback take the
            // lock.
            val written =
              synchronized(session.player) {
                if (session.stopped.get() || session.playbackEpoch.get() != epoch) 0
                else session.player.write(bytes, offset, bytes.size - offset, AudioTrack.WRITE_NON_BLOCKING)
              }
            if (written < 0) throw IllegalStateException("实时播放中断")
            if (written == 0) Thread.sleep(5)
            else offset += written
          }
        } catch (_: Exception) {
          if (!session.stopped.get()) fail(session, "实时播放中断，原通话已停止")
        } finally {
          // Releases the reservation whether the chunk finished, was dropped or failed.
          session.outputBytes.addAndGet(-bytes.size)
        }
      }
      promise.resolve(true)
    } catch (e: Exception) {
      // Any validation or queuing error ends the whole session, not just the chunk.
      current?.takeIf { it.id == id }?.let { fail(it, "实时播放异常，原通话已停止") }
      promise.reject("REALTIME_AUDIO_PLAY", e.message, e)
    }
  }

  @ReactMethod
  fun clearPlayback(id: String) {
    current?.takeIf { it.id == id && !it.stopped.get() }?.let { session ->
      synchronized(session.player) {
        // The epoch is bumped under the player lock, so no old-epoch write lands after the flush.
        // pause and flush discard buffered audio, and play resumes for new chunks.
        session.playbackEpoch.incrementAndGet()
        runCatching {
          session.player.pause()
          session.player.flush()
          session.player.play()
        }.onFailure { fail(session, "实时播放中断") }
      }
    }
  }

  @ReactMethod
  fun stop(id: String, promise: Promise) {
    // Always resolves true, even when nothing matches, so repeated stops are harmless.
    current?.takeIf { it.id == id }?.let(::clear)
    promise.resolve(true)
  }

  /**
   * Backgrounding ends the call with an error event; destroy clears it without one.
   */
  override fun onHostPause() = current?.let { fail(it, "应用已进入后台，原通话已停止") } ?: Unit
  override fun onHostResume() = Unit
  override fun onHostDestroy() = current?.let(::clear) ?: Unit
  override fun invalidate() {
    current?.let(::clear)
    context.removeLifecycleEventListener(this)
    // shutdownNow drops queued writes and interrupts the running one; the module cannot play after
    // this.
    output.shutdownNow()
    super.invalidate()
  }

  /**
   * These are no-op hooks that React Native's NativeEventEmitter calls on native modules.
   */
  @ReactMethod
  fun addListener(name: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit
}
