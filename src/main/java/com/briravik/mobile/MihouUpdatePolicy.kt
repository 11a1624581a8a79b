/*
 * Vets update releases and the downloaded APK. A manifest becomes a Release through parse,
 * available picks which release to offer, and requireSelection confirms it is still the one
 * chosen. receive then writes the HTTP body with resume support, and verifyBytes followed by
 * verifyIdentity gate the install. Every rejection is an UpdateError with a code and a user-facing
 * message.
 */
package com.briravik.mobile

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONObject

object MihouUpdatePolicy {
  const val PACKAGE = "com.briravik.mobile"
  const val PRODUCT = "merged"
  const val ROOT = "https://updates.example/downloads/mobile/android/"

  /**
   * The checked release wins whenever present, even when it is too old, and the downloaded one is
   * then ignored. The result must be newer than installedCode and need an SDK no higher than sdk.
   */
  fun available(checked: Release?, downloaded: Release?, installedCode: Long, sdk: Int): Release? {
    val candidate = checked ?: downloaded
    return candidate?.takeIf { it.versionCode > installedCode && it.minSdk <= sdk }
  }

  /**
   * A null expectedSha skips matching; otherwise hash and code must both match, with versionCode
   * compared as a Double, so a null expectedCode always fails.
   */
  fun requireSelection(value: Release?, expectedSha: String?, expectedCode: Double?): Release {
    if (value == null || expectedSha != null && (value.sha256 != expectedSha || value.versionCode.toDouble() != expectedCode)) {
      throw UpdateError("E_SELECTION", "可用更新已变化，请重新检查更新")
    }
    return value
  }

  fun receive(file: File, input: InputStream, status: Int, contentRange: String?, size: Long, paused: () -> Boolean, progress: (Long) -> Unit) {
    // Status 200 restarts at zero and truncates the file; 206 counts the bytes already on disk.
    var received = if (status == HttpURLConnection.HTTP_OK) 0L else file.length()
    // rangeEnd is the last byte index accepted: with 1000 bytes on disk, size 5000 and a header of
    // bytes 1000-4999/5000, it is 4999, leaving room for 4000 more bytes.
    var rangeEnd = -1L
    if (status == HttpURLConnection.HTTP_OK) {
      rangeEnd = size - 1
    } else if (status == HttpURLConnection.HTTP_PARTIAL) {
      // A partial response must resume exactly at the bytes already on disk.
      rangeEnd = Regex("""bytes $received-([0-9]+)/$size""").matchEntire(contentRange.orEmpty())
        ?.groupValues
        ?.get(1)
        ?.toLongOrNull()
        ?.takeIf { it >= received && it < size }
        ?: throw UpdateError("E_RANGE", "下载续传信息无效，请重新检查更新")
    } else throw UpdateError("E_UPDATE_NETWORK", "下载中断，请重试")

    val buffer = ByteArray(64 * 1024)
    progress(received)
    if (paused()) throw UpdateError("E_CANCELLED", "下载已暂停，可继续下载")
    FileOutputStream(file, received > 0).use { output ->
      while (!paused()) {
        val read = input.read(buffer)
        if (read < 0) break
        received += read
        // Fails before the extra bytes are written.
        if (received > rangeEnd + 1) throw UpdateError("E_INTEGRITY", "更新包大小不匹配")
        output.write(buffer, 0, read)
        progress(received)
      }
    }
    // A pause ends the loop quietly, so it is reported before the length check and the partial
    // file is kept for resuming.
    if (paused()) throw UpdateError("E_CANCELLED", "下载已暂停，可继续下载")
    if (received < size) throw UpdateError("E_UPDATE_NETWORK", "下载中断，已保留进度，可继续下载")
  }

  /**
   * A missing key takes default or fails. A present value must be a JSON number with no fraction:
   * 3.0 gives 3, while 3.5 or a quoted "3" is rejected.
   */
  private fun integer(value: JSONObject, key: String, default: Long? = null): Long {
    val raw = value.opt(key)
    if (raw == null && default != null) return default
    if (raw == null) throw UpdateError("E_MANIFEST", "更新清单缺少版本参数")
    return (raw as? Number)?.takeIf { abs(it.toDouble()) <= Double.MAX_VALUE && it.toDouble() == it.toLong().toDouble() }?.toLong()
      ?: throw UpdateError("E_MANIFEST", "更新清单参数无效")
  }

  /**
   * Accepts versionCode from 1 to Int.MAX_VALUE and size from 1 MiB to 300 MiB. The APK URL must
   * be https on ROOT's host and default port, under its releases/ path and ending in .apk, with no
   * query, fragment, user info or dot segments.
   */
  fun parse(value: JSONObject): Release {
    if (integer(value, "schema") != 1L ||
      value.optString("packageName") != PACKAGE ||
      value.has("product") && value.optString("product") != PRODUCT
    ) throw UpdateError("E_MANIFEST", "更新清单与当前应用不匹配")

    val version = value.getString("version")
    val code = integer(value, "versionCode")
    val apkUrl = value.getString("apkUrl")
    val parsed = URI(apkUrl)
    val root = URI(ROOT)
    val sha = value.getString("sha256").lowercase()
    val size = integer(value, "size")
    val notes = value.optString("notes")
    val minSdk = integer(value, "minAndroidSdk", 24)
    if (!Regex("""[0-9]+\.[0-9]+\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?""").matches(version) ||
      code !in 1L..Int.MAX_VALUE ||
      size !in 1048576L..314572800L ||
      !Regex("""[a-f0-9]{64}""").matches(sha) ||
      notes.length > 5000 ||
      minSdk !in 24L..100L
    ) throw UpdateError("E_MANIFEST", "更新清单参数无效")
    if (parsed.scheme != "https" ||
      parsed.host != root.host ||
      parsed.port != -1 ||
      parsed.userInfo != null ||
      parsed.rawQuery != null ||
      parsed.fragment != null ||
      !parsed.path.startsWith(root.path + "releases/") ||
      !parsed.path.endsWith(".apk") ||
      parsed.path.split('/').any { it == ".." || it == "." }
    ) throw UpdateError("E_MANIFEST", "更新下载地址未通过校验")
    return Release(version, code, parsed.toASCIIString(), sha, size, notes, minSdk.toInt())
  }

  fun checksum(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Produces lowercase hex, matching the sha256 that parse lowercases.
    return digest.digest().joinToString(separator = "") { "%02x".format(it.toInt() and 255) }
  }

  fun verifyBytes(file: File, value: Release) {
    if (!file.isFile || file.length() != value.size || checksum(file) != value.sha256) {
      throw UpdateError("E_INTEGRITY", "安装包完整性校验失败，请重新下载")
    }
  }

  fun verifyIdentity(
    value: Release,
    installedPackage: String,
    installedCode: Long,
    ownSigners: Set<String>,
    apkPackage: String,
    apkCode: Long,
    apkVersion: String?,
    apkSigners: Set<String>,
  ) {
    if (installedPackage != PACKAGE || apkPackage != installedPackage || apkCode != value.versionCode || apkVersion != value.version || apkCode <= installedCode) {
      throw UpdateError("E_PACKAGE", "安装包的应用或版本不匹配")
    }
    // Rejecting an empty own set keeps two empty sets from counting as a match.
    if (ownSigners.isEmpty() || apkSigners != ownSigners) {
      throw UpdateError("E_SIGNATURE", "安装包签名与当前应用不一致，已停止安装")
    }
  }
}
