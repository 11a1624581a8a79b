/*
 * Exposes a React Native module that lets the app update itself from an APK, through the manifest
 * check, a resumable download, verification and the hand-off to the system installer. Every bridge
 * call except pause runs on one background thread, so checks, downloads and installs never
 * overlap. The release chosen and the one fully downloaded are kept as JSON in SharedPreferences
 * under "checked" and "downloaded", and MihouUpdatePolicy picks between them. Bytes go into a
 * checksum-named .part file in the cache. After MihouUpdatePolicy passes its byte and
 * signer-identity checks, the file is renamed to .apk, and only then is it recorded and offered to
 * the installer.
 */
package com.briravik.mobile

import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class MihouUpdateModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  companion object {
    const val NAME = "MihouUpdater"
    const val EVENT = "MihouUpdateProgress"
    const val ROOT = MihouUpdatePolicy.ROOT
  }

  /**
   * A single thread runs every task in the order it was queued, so a later call waits for a
   * running download to finish.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Set on the calling thread before the download task is queued, so a check already waiting in
   * the queue fails with E_BUSY.
   */
  private val downloading = AtomicBoolean(false)
  /**
   * Set by pause and invalidate and read by the download loop. It is reset at the start of each
   * new download so an earlier pause does not abort it.
   */
  private val cancelled = AtomicBoolean(false)
  /**
   * Each access calls mkdirs again, so a cache directory cleared by the system is recreated before
   * use.
   */
  private val directory: File get() = File(reactApplicationContext.cacheDir, "mihou-updates").apply { mkdirs() }
  private val preferences: SharedPreferences = context.getSharedPreferences("mihou_android_update", Context.MODE_PRIVATE)
  /**
   * Volatile so that pause, running on the bridge thread, sees the connection the worker thread
   * opened and can disconnect it.
   */
  @Volatile private var connection: HttpURLConnection? = null

  override fun getName() = NAME
  override fun getConstants(): Map<String, Any> = mapOf("packageName" to reactApplicationContext.packageName, "productId" to MihouUpdatePolicy.PRODUCT, "updateRoot" to ROOT)

  @Suppress("DEPRECATION")
  private fun installed(): PackageInfo = reactApplicationContext.packageManager.getPackageInfo(reactApplicationContext.packageName, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)
  @Suppress("DEPRECATION")
  private fun code(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
  /**
   * The result of action resolves the promise. Any exception rejects it, using the UpdateError
   * code when there is one and E_UPDATE otherwise.
   */
  private fun task(promise: Promise, action: () -> Any?) { worker.execute { try { promise.resolve(action()) } catch (error: Exception) { promise.reject((error as? UpdateError)?.code ?: "E_UPDATE", error.message ?: "更新操作未完成，请重试") } } }
  private fun parse(value: JSONObject): Release = MihouUpdatePolicy.parse(value)
  private fun map(value: Release): WritableMap = Arguments.createMap().apply {
    putString("version", value.version)
    putDouble("versionCode", value.versionCode.toDouble())
    putString("apkUrl", value.apkUrl)
    putString("sha256", value.sha256)
    putDouble("size", value.size.toDouble())
    putString("notes", value.notes)
    putInt("minAndroidSdk", value.minSdk)
  }
  /**
   * The finished file is named only by version code, while the .part name also carries the
   * checksum. A republished build with the same code but different bytes therefore never resumes
   * stale data.
   */
  private fun target(value: Release) = File(directory, "update-${value.versionCode}.apk")
  /**
   * Produces a lowercase hex SHA-256 of each signer certificate. Masking with 255 turns byte -1
   * into "ff" rather than a negative value, and a package with no signers yields an empty set.
   */
  @Suppress("DEPRECATION")
  private fun signatures(info: PackageInfo): Set<String> = (
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures
  )?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { value -> "%02x".format(value.toInt() and 255) } }?.toSet().orEmpty()

  /**
   * The file's bytes are checked against the release first. Its package name, version code,
   * version name and signers are then compared with the installed app.
   */
  @Suppress("DEPRECATION")
  private fun verify(file: File, value: Release) {
    MihouUpdatePolicy.verifyBytes(file, value)
    val current = installed()
    val candidate = reactApplicationContext.packageManager.getPackageArchiveInfo(file.absolutePath, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES) ?: throw UpdateError("E_PACKAGE", "无法读取更新安装包")
    MihouUpdatePolicy.verifyIdentity(
      value,
      current.packageName,
      code(current),
      signatures(current),
      candidate.packageName,
      code(candidate),
      candidate.versionName,
      signatures(candidate),
    )
  }
  /**
   * Stored JSON that is unreadable counts as no stored release.
   */
  private fun stored(key: String): Release? = preferences.getString(key, null)?.let {
    try { parse(JSONObject(it)) } catch (_: Exception) { null }
  }
  private fun selected(current: PackageInfo = installed()): Release? = MihouUpdatePolicy.available(stored("checked"), stored("downloaded"), code(current), Build.VERSION.SDK_INT)
  private fun partial(value: Release) = File(directory, "update-${value.versionCode}-${value.sha256}.part")
  /**
   * Reports a download as ready only when the .apk exists and still verifies. Otherwise the .part
   * length is clamped to the release size, so a 1500-byte part of a 1000-byte release reports
   * 1000.
   */
  private fun downloadState(result: WritableMap, value: Release?) {
    val ready = value?.let {
      target(it).isFile && try { verify(target(it), it); true } catch (_: Exception) { false }
    } ?: false
    result.putBoolean("downloadReady", ready)
    result.putDouble(
      "downloadedBytes",
      value?.let {
        when {
          ready -> it.size.toDouble()
          else -> partial(it).length().coerceIn(0, it.size).toDouble()
        }
      } ?: 0.0
    )
  }

  @ReactMethod
  fun getInfo(promise: Promise) = task(promise) {
    val current = installed()
    // Drop a downloaded package that is no newer than the installed version
    stored("downloaded")?.takeIf { it.versionCode <= code(current) }?.let { old ->
      target(old).delete()
      preferences.edit().remove("downloaded").apply()
    }
    // The stale download is removed before selection runs, so an outdated stored release cannot be
    // offered again.
    val selection = selected(current)
    Arguments.createMap().apply {
      putString("packageName", current.packageName)
      putString("version", current.versionName.orEmpty())
      putDouble("versionCode", code(current).toDouble())
      // Before API 26 there is no per-app install permission to query, so installing is reported
      // as allowed.
      putBoolean("canInstall", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || reactApplicationContext.packageManager.canRequestPackageInstalls())
      downloadState(this, selection)
      selection?.let { putMap("release", map(it)) }
    }
  }

  @ReactMethod
  fun checkForUpdate(promise: Promise) = task(promise) {
    if (downloading.get()) throw UpdateError("E_BUSY", "更新包正在下载")
    val endpoint = URI("${ROOT}latest.json").toURL()
    val request = (endpoint.openConnection() as HttpsURLConnection).apply {
      // Redirects are refused, so a response that is not 200 or 404 fails the check as a network
      // error.
      instanceFollowRedirects = false
      connectTimeout = 15000
      readTimeout = 15000
      setRequestProperty("Cache-Control", "no-cache")
      useCaches = false
    }
    try {
      // On a 404 both stored releases are forgotten before rejecting.
      if (request.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        preferences.edit().remove("checked").remove("downloaded").apply()
        throw UpdateError("E_UPDATE_UNPUBLISHED", "更新服务尚未发布")
      }
      if (request.responseCode != HttpURLConnection.HTTP_OK) throw UpdateError("E_UPDATE_NETWORK", "暂时无法检查更新，请稍后重试")
      // Reads the body in 4096-byte chunks and rejects it once it would pass 64 KB. For example,
      // 63,000 bytes plus a 4096-byte read gives 67,096, which is over 65,536.
      val response = request.inputStream.use { source -> ByteArrayOutputStream().also { output -> val buffer = ByteArray(4096); while (true) { val read = source.read(buffer); if (read < 0) break; if (output.size() + read > 64 * 1024) throw UpdateError("E_MANIFEST", "更新清单过大"); output.write(buffer, 0, read) } }.toByteArray() }
      val release = parse(JSONObject(response.toString(Charsets.UTF_8)))
      val current = installed()
      // The release is stored before the SDK check, so it is remembered even when this device is
      // too old for it.
      preferences.edit().putString("checked", release.json().toString()).apply()
      if (release.minSdk > Build.VERSION.SDK_INT) throw UpdateError("E_UPDATE_OS", "新版本需要更高的安卓系统版本")
      // Only a strictly higher version code counts as available. Otherwise no download progress is
      // reported for it.
      val available = release.versionCode > code(current)
      Arguments.createMap().apply {
        putBoolean("available", available)
        putMap("release", map(release))
        downloadState(this, if (available) release else null)
      }
    } finally { request.disconnect() }
  }

  private fun progress(bytes: Long, total: Long) {
    val payload = Arguments.createMap().apply { putDouble("downloaded", bytes.toDouble()); putDouble("total", total.toDouble()) }
    if (reactApplicationContext.hasActiveReactInstance()) reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(EVENT, payload)
  }
  @ReactMethod
  fun downloadUpdate(promise: Promise) = download(null, null, promise)
  @ReactMethod
  fun downloadRelease(sha: String, versionCode: Double, promise: Promise) = download(sha, versionCode, promise)

  private fun download(sha: String?, versionCode: Double?, promise: Promise) {
    // Rejects at once, without queuing, when another download holds the flag.
    if (!downloading.compareAndSet(false, true)) return promise.reject("E_BUSY", "更新包正在下载")
    cancelled.set(false)
    // The flag is cleared inside the worker before task settles the promise, so a call made after
    // the result arrives is not told the module is busy.
    task(promise) { try { fetch(sha, versionCode) } finally { downloading.set(false) } }
  }

  private fun fetch(sha: String?, versionCode: Double?): WritableMap {
    // downloadUpdate passes nulls and downloadRelease passes the caller's checksum and version
    // code. Both are resolved against the stored selection.
    val release = MihouUpdatePolicy.requireSelection(selected(), sha, versionCode)
    val output = target(release)
    val current = partial(release)
    // Older partial files were named without the checksum
    val legacy = File(directory, "update-${release.versionCode}.part")
    if (!current.exists() && legacy.exists()) legacy.renameTo(current)
    // Deletes every other update .apk or .part in the directory, keeping only this release's
    // files. Names that do not fit the pattern are left alone.
    directory.listFiles()
      ?.filter { it.isFile && it.name.matches(Regex("update-[0-9]+(?:-[a-f0-9]{64})?\\.(apk|part)")) && it != output && it != current && it != legacy }
      ?.forEach { it.delete() }
    // An existing .apk that still verifies is returned without any network access. One that fails
    // is deleted and downloaded again.
    if (output.exists()) {
      try {
        verify(output, release)
        preferences.edit().putString("downloaded", release.json().toString()).apply()
        return map(release)
      } catch (_: Exception) {
        output.delete()
      }
    }
    var offset = current.length()
    // A .part already at full size is verified in place. If it fails it is deleted and the
    // download restarts from zero instead of sending a Range past the end.
    if (offset == release.size) {
      try {
        verify(current, release)
      } catch (_: Exception) {
        current.delete(); offset = 0
      }
      if (offset == release.size) {
        if (cancelled.get()) throw UpdateError("E_CANCELLED", "下载已暂停，可继续下载")
        if (!current.renameTo(output)) throw UpdateError("E_STORAGE", "安装包保存失败，请重试")
        preferences.edit().putString("downloaded", release.json().toString()).apply()
        progress(release.size, release.size)
        return map(release)
      }
    }
    // A part larger than the release cannot be resumed. For example, a 50 MB release with 30 MB on
    // disk needs 20 MB remaining plus 20 MB headroom, so 40 MB must be free.
    if (offset > release.size) { current.delete(); offset = 0 }
    // Keep 20 MB of headroom beyond the remaining download
    if (directory.usableSpace < (release.size - offset) + 20 * 1024 * 1024) throw UpdateError("E_SPACE", "手机剩余空间不足，请清理后重试")
    val endpoint = URI(release.apkUrl).toURL()
    // The Range header asks only for the missing bytes. receive is given the status and
    // Content-Range so it can handle either a partial or a full response.
    val request = (endpoint.openConnection() as HttpsURLConnection).also { connection = it }.apply { instanceFollowRedirects = false; connectTimeout = 15000; readTimeout = 30000; if (offset > 0) setRequestProperty("Range", "bytes=$offset-") }
    var notified = 0L
    try {
      val status = request.responseCode
      if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) throw UpdateError("E_UPDATE_NETWORK", "下载中断，请重试")
      request.inputStream.use { source ->
        MihouUpdatePolicy.receive(
          current,
          source,
          status,
          request.getHeaderField("Content-Range"),
          release.size,
          { cancelled.get() },
        ) { downloaded ->
          // Throttle progress events to one per 200 ms
          val now = System.currentTimeMillis()
          // notified starts at 0, so the first chunk always sends an event.
          if (now - notified >= 200) {
            progress(downloaded, release.size)
            notified = now
          }
        }
      }
      // A complete file that fails verification is deleted, so the next attempt starts over
      // instead of resuming bad bytes.
      try {
        verify(current, release)
      } catch (error: Exception) {
        current.delete(); throw error
      }
      // A pause that arrives after every byte is in keeps the verified .part. The next download
      // then finds it at full size and only renames it.
      if (cancelled.get()) throw UpdateError("E_CANCELLED", "下载已暂停，可继续下载")
      if (!current.renameTo(output)) throw UpdateError("E_STORAGE", "安装包保存失败，请重试")
      preferences.edit().putString("downloaded", release.json().toString()).apply()
      progress(release.size, release.size)
      return map(release)
    } catch (error: IOException) {
      if (cancelled.get()) throw UpdateError("E_CANCELLED", "下载已暂停，可继续下载")
      throw error
    } finally { connection = null; request.disconnect() }
  }

  /**
   * Runs directly on the bridge thread, not through task, so it can reach a download that is
   * occupying the worker.
   */
  @ReactMethod
  fun pauseDownload(promise: Promise) {
    cancelled.set(true)
    connection?.disconnect()
    promise.resolve(true)
  }

  @ReactMethod
  fun installUpdate(promise: Promise) = install(null, null, promise)
  @ReactMethod
  fun installRelease(sha: String, versionCode: Double, promise: Promise) = install(sha, versionCode, promise)

  /**
   * The .apk is verified again before every install, so a file changed after download is never
   * handed to the installer.
   */
  private fun install(sha: String?, versionCode: Double?, promise: Promise) = task(promise) {
    val release = MihouUpdatePolicy.requireSelection(selected(), sha, versionCode)
    val output = target(release)
    verify(output, release)
    // Without permission this opens the system settings screen and resolves "permission" without
    // installing. Installing needs another call once permission is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !reactApplicationContext.packageManager.canRequestPackageInstalls()) {
      reactApplicationContext.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${reactApplicationContext.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      "permission"
    } else {
      // The authority must match a FileProvider the app declares. If it does not, getUriForFile
      // throws and the promise is rejected.
      val uri = FileProvider.getUriForFile(reactApplicationContext, "${reactApplicationContext.packageName}.mihou.updates", output)
      reactApplicationContext.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
      "installer"
    }
  }

  /**
   * These empty methods satisfy React Native's NativeEventEmitter. Progress events are sent
   * whether or not anyone listens.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit
  @ReactMethod
  fun removeListeners(count: Double) = Unit
  /**
   * shutdownNow drops queued tasks without running them, so their promises are never settled once
   * the module is torn down.
   */
  override fun invalidate() { cancelled.set(true); connection?.disconnect(); worker.shutdownNow(); super.invalidate() }
}
