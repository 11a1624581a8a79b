/*
 * The start: runs both modules as a React Native app does, under Robolectric playing Android, with
 * the calls read from a file. It is run by name and kept out of the test run:
 *   mvn -q test -Dtest=Start -Dcalls=FILE [-Dsigner=target/signer.der] [-Dmicrophone=PCM] [-Dspeaker=PCM]
 * A calls file has one line a call: "MODULE.METHOD ARGS..." calls a @ReactMethod, "wait MS" waits,
 * and "grant PERMISSION", "deny PERMISSION", "install-apps on|off", "background", "destroy",
 * "invalidate" and "focus-loss" do the device's or the host's part.
 */
package com.briravik.mobile

import android.media.AudioManager
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val speaker = System.getProperty("speaker")?.let { File(it).outputStream() }
    val host = Host(System.getProperty("microphone")?.let { File(it).inputStream() }, speaker)
    System.getProperty("signer")?.let { host.sign(File(it)) }
    host.modules.values.forEach { println("module ${it.getName()} ${(it as ReactContextBaseJavaModule).getConstants()}") }
    // The device's audio state is printed whenever it changes, like the activities a call starts.
    val audio = host.app.getSystemService(AudioManager::class.java)!!
    var state = ""
    fun report() {
      host.activities()
      "audio mode=${audio.mode} speaker=${audio.isSpeakerphoneOn}".takeIf { it != state }?.let { state = it; println(it) }
    }
    val open = mutableListOf<Pair<String, CompletableFuture<Any?>>>()
    File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
      println("> $line")
      val words = line.split(Regex("\\s+"))
      val name = words[0].split('.')
      when {
        words[0] == "wait" -> Thread.sleep(words[1].toLong())
        name.size == 2 -> host.call(name[0], name[1], *words.drop(1).toTypedArray())?.let { open += line to it }
        else -> host.act(words[0], words.getOrNull(1))
      }
      report()
    }
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    open.forEach { (line, result) ->
      runCatching { result.get(maxOf(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS) }
      if (!result.isDone) println("unsettled: $line")
    }
    report()
    speaker?.close()
  }
}
