/*
 * Drives the realtime audio module through Host with a paced fake microphone of known bytes and a
 * speaker stream that collects what the module's track writes. Each test then checks the
 * AudioManager state, the "pcm" and "error" events, and which calls resolve or reject. Host
 * acknowledges each "pcm" event as it arrives unless acknowledging is turned off. The helpers
 * grant RECORD_AUDIO before preparing or starting a session, and tearDown invalidates the modules
 * after every test.
 */
package com.briravik.mobile

import android.Manifest
import android.media.AudioManager
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioTest {
  /**
   * Four session ids that differ only in their first character, so a test can open a fresh session
   * after ending one.
   */
  private val ids = (1..4).map { "${it}23e4567-e89b-42d3-a456-426614174000" }
  private val id = ids[0]
  /**
   * 64000 bytes, two seconds at the fake microphone's 32000 bytes a second, patterned so the
   * frames can be checked byte for byte.
   */
  private val microphone = ByteArray(64_000) { (it * 7).toByte() }
  private val speaker = ByteArrayOutputStream()
  private val host = Host(microphone.inputStream(), speaker, out = {})
  private val audio = host.app.getSystemService(AudioManager::class.java)!!
  /**
   * Host.call turns string arguments into the method's double or boolean parameters, and it
   * returns null for a method without a Promise.
   */
  private fun call(method: String, vararg args: Any?) = host.call("MihouRealtimeAudio", method, *args)
  private fun pcm() = host.events.filter { it["type"] == "pcm" }
  private fun errors() = host.events.filter { it["type"] == "error" }.map { it["sessionId"] }
  private fun chunk(size: Int, seed: Int) = ByteArray(size) { (it * seed).toByte() }
  private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
  private fun prepared(session: String = id) {
    host.act("grant", Manifest.permission.RECORD_AUDIO)
    assertEquals(true, call("prepare", session)!!.value())
  }
  private fun started(session: String = id) {
    prepared(session)
    assertEquals(true, call("start", session)!!.value())
  }

  @After
  fun tearDown() = host.act("invalidate")

  @Test
  fun prepareSetsUpTheCall() {
    prepared()
    assertEquals(true, call("validateSession", id)!!.value())
    assertEquals(listOf(AudioManager.MODE_IN_COMMUNICATION, true), listOf(audio.mode, audio.isSpeakerphoneOn))
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).lastAudioFocusRequest.durationHint)
  }

  @Test
  fun startSendsMicrophoneFramesAsJsAcknowledgesThem() {
    started()
    // Past 25 frames the session goes on only through acknowledgements.
    until { pcm().size >= 30 }
    assertEquals(true, call("validateSession", id)!!.value())
    val frames = pcm().take(30)
    // Sequences start at 1 with no gaps, and numbers read from the event maps come back as Double.
    assertEquals((1..30).map { it.toDouble() }, frames.map { it["sequence"] })
    // Each frame carries 1280 bytes, 40 ms at 32000 bytes a second, so the 30 frames joined must
    // equal the first 38400 bytes of the microphone input.
    assertArrayEquals(microphone.copyOf(30 * 1280), frames.map { Base64.getDecoder().decode(it["pcm"] as String) }.reduce(ByteArray::plus))
  }

  @Test
  fun setMutedDropsFramesWithoutUsingSequences() {
    started()
    until { pcm().isNotEmpty() }
    call("setMuted", id, "true")
    // The first sleep lets frames already in flight arrive before the count is taken, and none may
    // follow in the next 300 ms.
    Thread.sleep(100)
    val sent = pcm().size
    Thread.sleep(300)
    assertEquals(sent, pcm().size)
    call("setMuted", id, "false")
    until { pcm().size > sent }
    // The first frame after unmuting takes the next number, so the muted frames used none.
    assertEquals(sent + 1.0, pcm()[sent]["sequence"])
  }

  @Test
  fun playWritesChunksInOrderToTheTrack() {
    started()
    val chunks = listOf(chunk(2400, 3), chunk(4800, 5))
    chunks.forEach { assertEquals(true, call("play", id, base64(it))!!.value()) }
    until { speaker.size() == 7200 }
    // 2400 + 4800 = 7200 bytes reach the speaker in the order they were played.
    assertArrayEquals(chunks[0] + chunks[1], speaker.toByteArray())
  }

  @Test
  fun clearPlaybackKeepsTheSession() {
    started()
    call("clearPlayback", id)
    assertEquals(true, call("validateSession", id)!!.value())
    call("play", id, base64(chunk(2400, 3)))!!.value()
    until { speaker.size() == 2400 }
  }

  @Test
  fun stopRestoresTheAudioManager() {
    started()
    // A second stop on a session already ended still resolves true.
    assertEquals(true, call("stop", id)!!.value())
    assertEquals(listOf(AudioManager.MODE_NORMAL, false), listOf(audio.mode, audio.isSpeakerphoneOn))
    assertNotNull(shadowOf(audio).lastAbandonedAudioFocusRequest)
    assertEquals("REALTIME_AUDIO_SESSION", call("validateSession", id)!!.code())
    assertEquals(true, call("stop", id)!!.value())
  }

  @Test
  fun focusLossAndBackgroundEndTheSessionWithAnErrorDestroyQuietly() {
    listOf("focus-loss", "background", "destroy", "invalidate").forEachIndexed { index, action ->
      started(ids[index])
      host.act(action)
      assertEquals("REALTIME_AUDIO_SESSION", call("validateSession", ids[index])!!.code())
    }
    // Only focus loss and going to the background send an "error" event, while destroy and
    // invalidate end the session without one.
    assertEquals(ids.take(2), errors())
  }

  @Test
  fun prepareRejections() {
    // The uppercase form and a variant differing in its third group are rejected, and so is id
    // itself before RECORD_AUDIO is granted, all without changing the audio mode.
    listOf(id.uppercase(), "123e4567-e89b-12d3-a456-426614174000", id).forEach {
      assertEquals("REALTIME_AUDIO_PREPARE", call("prepare", it)!!.code())
    }
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    prepared()
    // A second session cannot be prepared while one is live, and the first one stays valid.
    assertEquals("REALTIME_AUDIO_PREPARE", call("prepare", ids[1])!!.code())
    assertEquals(true, call("validateSession", id)!!.value())
  }

  @Test
  fun playRejectionsEndTheSession() {
    prepared(ids[0])
    // Play on a session that is prepared but not started is rejected.
    assertEquals("REALTIME_AUDIO_PLAY", call("play", ids[0], base64(chunk(2, 1)))!!.code())
    // A malformed string, a short chunk and a chunk of 192002 bytes are each rejected on a started
    // session.
    listOf("AA@=", "AA==", base64(ByteArray(192_002))).forEachIndexed { index, pcm ->
      started(ids[index + 1])
      assertEquals("REALTIME_AUDIO_PLAY", call("play", ids[index + 1], pcm)!!.code())
    }
    // Each rejection ends its session with an "error" event, and no bytes reach the speaker.
    assertEquals(ids, errors())
    assertEquals(0, speaker.size())
  }

  @Test
  fun unacknowledgedFramesEndTheSessionAndStrayAcknowledgementsAreIgnored() {
    host.acknowledging = false
    started()
    // 1000 is past any frame sent, and 10.5 and 5 after 10 do not move the acknowledged point, so
    // only 10 decides when the session ends.
    call("acknowledge", id, "1000")
    until { pcm().size >= 10 }
    call("acknowledge", id, "10")
    call("acknowledge", id, "10.5")
    call("acknowledge", id, "5")
    until { errors().isNotEmpty() }
    // Sequence 36 is the first more than 25 past the acknowledged 10.
    assertEquals(35, pcm().size)
  }
}
