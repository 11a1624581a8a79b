/*
 * Runs the update module end to end against a local HTTPS server that serves a published release
 * from a temp folder, paced so a download can be stopped midway. The class setup builds the
 * release once and keeps the text of its latest.json. Each test republishes that text, changed or
 * not, then calls the module through Host. It checks the promise results, the progress events, the
 * started activities, the stored preferences and the files in the cache folder.
 */
package com.briravik.mobile

import android.content.Context
import android.content.Intent
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
  companion object {
    private val folder = Files.createTempDirectory("updates").toFile()
    private val published = File(folder, "downloads/mobile/android/latest.json")
    private lateinit var release: String
    private lateinit var server: Process

    @BeforeClass @JvmStatic
    fun serve() {
      // The script must exit 0, and its latest.json is read right after and kept as the text every
      // publish starts from.
      assertEquals(0, ProcessBuilder("bash", "stubs/release.sh", folder.path, "2", "1.1.0").inheritIO().start().waitFor())
      release = published.readText()
      // Paced at 1 MB/s, so that a download can be paused midway.
      server = ProcessBuilder("java", "stubs/UpdateServer.java", "target/updates.p12", folder.path, "1000000")
        .redirectErrorStream(true).redirectOutput(File("target/update-server.log")).start()
      // Waits up to 30 seconds for the server to accept connections on port 443.
      until(30_000) { runCatching { Socket("127.0.0.1", 443).close() }.isSuccess }
    }

    @AfterClass @JvmStatic
    fun close() = server.destroy()
  }

  /**
   * Gives the installed app the certificate in target/signer.der as its signing certificate.
   */
  private val host = Host(out = {}).apply { sign(File("target/signer.der")) }
  /**
   * The file a download of versionCode 2, the published release, ends in.
   */
  private val apk = File(host.app.cacheDir, "mihou-updates/update-2.apk")
  private fun updater(method: String, vararg args: Any?) = host.call("MihouUpdater", method, *args)!!
  private fun publish(change: JSONObject.() -> Unit = {}) = published.writeText(JSONObject(release).apply(change).toString())
  private fun progress() = host.events.filter { it["event"] == "MihouUpdateProgress" }.map { it["downloaded"] as Double }
  private fun checked() = updater("checkForUpdate").value().entries()
  private val preferences = host.app.getSharedPreferences("mihou_android_update", Context.MODE_PRIVATE)
  /**
   * Returns the download's unsettled promise once progress has passed 0, leaving the download
   * running.
   */
  private fun midway(): java.util.concurrent.CompletableFuture<Any?> {
    publish()
    checked()
    return updater("downloadUpdate").also { until { progress().any { it > 0 } } }
  }

  @Test
  fun getInfoReportsTheInstalledAppAndDropsAStaleDownload() {
    // A stored download for versionCode 1, the installed app's own, along with a leftover
    // update-1.apk.
    val stale = Release("1.0.0", 1, "https://updates.example/downloads/mobile/android/releases/old.apk", "a".repeat(64), 2_000_000, "", 24)
    preferences.edit().putString("downloaded", stale.json().toString()).commit()
    val old = File(apk.parentFile, "update-1.apk").apply { parentFile.mkdirs(); writeText("old") }
    // The install permission has not been given here, so canInstall is false.
    assertEquals(
      mapOf("packageName" to "com.briravik.mobile", "version" to "1.0.0", "versionCode" to 1.0, "canInstall" to false, "downloadReady" to false, "downloadedBytes" to 0.0),
      updater("getInfo").value().entries(),
    )
    // getInfo deletes both the stale file and the stored entry.
    assertFalse(old.exists() || preferences.contains("downloaded"))
  }

  @Test
  fun checkForUpdateOffersANewerRelease() {
    publish()
    val result = checked()
    assertEquals(true, result["available"])
    assertEquals(2.0, result["release"].entries()["versionCode"])
    assertEquals(0.0, result["downloadedBytes"])
  }

  @Test
  fun checkForUpdateRejections() {
    publish { put("minAndroidSdk", 99) }
    assertEquals("E_UPDATE_OS", updater("checkForUpdate").code())
    // The release was stored before the SDK check; a 404 then forgets it.
    assertEquals(99, JSONObject(preferences.getString("checked", null)!!).getInt("minAndroidSdk"))
    published.delete()
    // The server answers 404 for the deleted file.
    assertEquals("E_UPDATE_UNPUBLISHED", updater("checkForUpdate").code())
    assertFalse(preferences.contains("checked"))
    publish { put("packageName", "com.other") }
    assertEquals("E_MANIFEST", updater("checkForUpdate").code())
    // The text is still valid JSON, but it is padded with 64 KiB of leading spaces.
    published.writeText(" ".repeat(64 * 1024) + release)
    assertEquals("E_MANIFEST", updater("checkForUpdate").code())
  }

  @Test
  fun downloadStoresAVerifiedApk() {
    publish()
    checked()
    assertEquals("1.1.0", updater("downloadUpdate").value().entries()["version"])
    // Progress runs from 0 up to the APK's full length.
    assertEquals(listOf(0.0, apk.length().toDouble()), listOf(progress().first(), progress().last()))
    assertEquals(true, updater("getInfo").value().entries()["downloadReady"])
    // A verified .apk already there is returned without the server.
    File(folder, "downloads/mobile/android/releases/mobile-1.1.0.apk").renameTo(File(folder, "away.apk"))
    // The finally puts the file back where the other tests fetch it.
    try {
      assertEquals("1.1.0", updater("downloadUpdate").value().entries()["version"])
    } finally {
      File(folder, "away.apk").renameTo(File(folder, "downloads/mobile/android/releases/mobile-1.1.0.apk"))
    }
  }

  @Test
  fun pauseKeepsThePartAndTheNextDownloadResumes() {
    val first = midway()
    // A second download while one is running is rejected.
    assertEquals("E_BUSY", updater("downloadUpdate").code())
    assertEquals(true, updater("pauseDownload").value())
    assertEquals("E_CANCELLED", first.code())
    // Exactly one .part file remains, holding what arrived before the pause.
    val part = apk.parentFile.listFiles()!!.single { it.name.endsWith(".part") }.length()
    assertTrue(part > 0)
    // Clearing the events makes progress().first() the resumed download's first report, which must
    // equal the part's length.
    host.events.clear()
    updater("downloadUpdate").value()
    assertEquals(part.toDouble(), progress().first(), 0.0)
    assertTrue(apk.isFile)
  }

  @Test
  fun installHandsTheApkToTheInstallerOncePermitted() {
    publish()
    val sha = checked()["release"].entries()["sha256"]
    updater("downloadUpdate").value()
    // Without the permission, the user is sent to the settings screen that allows installs from
    // this app.
    assertEquals("permission", updater("installUpdate").value())
    host.activities().single().let {
      assertEquals(listOf(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:com.briravik.mobile"), listOf(it.action, it.dataString))
    }
    host.act("install-apps", "on")
    // A hash that is not the downloaded release's is refused.
    assertEquals("E_SELECTION", updater("installRelease", "0".repeat(64), "2").code())
    assertEquals("installer", updater("installRelease", sha, "2").value())
    // The installer gets a content URI from the app's provider, with read access granted.
    host.activities().single().let {
      assertEquals(
        listOf(Intent.ACTION_VIEW, "content://com.briravik.mobile.mihou.updates/updates/update-2.apk", "application/vnd.android.package-archive", true),
        listOf(it.action, it.dataString, it.type, it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0),
      )
    }
  }

  @Test
  fun downloadRejections() {
    publish()
    checked()
    // A hash unlike the checked release's is refused before anything is fetched.
    assertEquals("E_SELECTION", updater("downloadRelease", "0".repeat(64), "2").code())
    // A published hash that the file cannot match makes the download fail verification.
    publish { put("sha256", "0".repeat(64)) }
    checked()
    assertEquals("E_INTEGRITY", updater("downloadUpdate").code())
    // Nothing is kept after the failure, neither the part nor the APK.
    assertEquals(emptyList<File>(), apk.parentFile.listFiles()!!.toList())
  }

  @Test
  fun invalidateStopsADownload() {
    val download = midway()
    host.act("invalidate")
    assertEquals("E_CANCELLED", download.code())
    // The part stays, and its length not growing over 300 ms shows that writing has stopped.
    val part = apk.parentFile.listFiles()!!.single()
    val length = part.length()
    Thread.sleep(300)
    assertEquals(length, part.length())
  }
}
