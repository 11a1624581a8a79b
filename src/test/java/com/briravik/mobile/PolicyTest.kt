/*
 * Checks MihouUpdatePolicy's steps one at a time: parsing a manifest, choosing a release,
 * receiving a download into a file, and checking an APK's bytes and identity. Each failure is read
 * back as the code of the UpdateError it throws.
 */
package com.briravik.mobile

import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PolicyTest {
  private val url = "https://updates.example/downloads/mobile/android/releases/mobile-1.1.0.apk"
  /**
   * A manifest that parses, which also shows that versionCode given as 3.0 and a hash in upper
   * case are accepted.
   */
  private fun manifest() = JSONObject().put("schema", 1).put("packageName", "com.briravik.mobile").put("version", "1.1.0")
    .put("versionCode", 3.0).put("apkUrl", url).put("sha256", "AB".repeat(32)).put("size", 2_000_000)
  /**
   * What parse must give for manifest(): the hash in lower case, and set values for the absent
   * notes and minAndroidSdk.
   */
  private val release = Release("1.1.0", 3, url, "ab".repeat(32), 2_000_000, "", 24)

  @Test
  fun parseTakesAValidManifestAndRejectsWhatBreaksItsRules() {
    assertEquals(release, MihouUpdatePolicy.parse(manifest()))
    // Each change alone breaks one rule. The cases are the schema, the package, an extra product
    // key, and a versionCode that is missing, fractional, a string or zero. Then come a two-part
    // version, size 1000, a short hash, minAndroidSdk 23 and notes over 5000 characters. The rest
    // are an apkUrl that is not https, on another host or port, with a query, fragment or user,
    // outside releases/, without .apk, or with a dot segment.
    val broken = listOf<JSONObject.() -> Unit>(
      { put("schema", 2) }, { put("packageName", "com.other") }, { put("product", "other") }, { remove("versionCode") },
      { put("versionCode", 3.5) }, { put("versionCode", "3") }, { put("versionCode", 0) }, { put("version", "1.1") },
      { put("size", 1000) }, { put("sha256", "ab") }, { put("minAndroidSdk", 23) }, { put("notes", "x".repeat(5001)) },
      { put("apkUrl", url.replace("https", "http")) }, { put("apkUrl", url.replace("updates.example", "other.example")) },
      { put("apkUrl", url.replace("example/", "example:8443/")) }, { put("apkUrl", "$url?a=1") }, { put("apkUrl", "$url#a") },
      { put("apkUrl", url.replace("https://", "https://user@")) }, { put("apkUrl", url.replace("releases/", "")) },
      { put("apkUrl", url.removeSuffix(".apk")) }, { put("apkUrl", url.replace("releases/", "releases/../")) },
    )
    broken.forEach { change -> assertEquals("E_MANIFEST", rejects { MihouUpdatePolicy.parse(manifest().apply(change)) }) }
  }

  @Test
  fun availableAndRequireSelection() {
    val older = release.copy(versionCode = 1)
    // The first release decides when it is given. One no newer than versionCode 1 yields null
    // despite a newer second, null falls back to the second, and one needing SDK 36 yields null on
    // 35.
    assertNull(MihouUpdatePolicy.available(older, release, 1, 35))
    assertEquals(release, MihouUpdatePolicy.available(null, release, 1, 35))
    assertNull(MihouUpdatePolicy.available(release.copy(minSdk = 36), null, 1, 35))
    // With no hash and no code the release comes back as is. Once given, both must match it, and a
    // hash without a code is rejected.
    assertEquals(release, MihouUpdatePolicy.requireSelection(release, null, null))
    assertEquals(release, MihouUpdatePolicy.requireSelection(release, release.sha256, 3.0))
    listOf(Triple(null, null, null), Triple(release, release.sha256, null), Triple(release, "cd".repeat(32), 3.0), Triple(release, release.sha256, 2.0))
      .forEach { (value, sha, code) -> assertEquals("E_SELECTION", rejects { MihouUpdatePolicy.requireSelection(value, sha, code) }) }
  }

  @Test
  fun receiveResumesOnlyWhereTheFileEnds() {
    // Four bytes already on disk play the part of a paused download that is 10 bytes in all.
    val file = File.createTempFile("update", ".part").apply { writeBytes(ByteArray(4)) }
    fun receive(bytes: Int, status: Int, range: String?, paused: Boolean = false) =
      rejects { MihouUpdatePolicy.receive(file, ByteArrayInputStream(ByteArray(bytes) { 7 }), status, range, 10, { paused }) {} }
    // A 206 whose range starts at the file's end appends the 6 bytes, giving 10.
    assertNull(receive(6, 206, "bytes 4-9/10"))
    assertEquals(listOf<Byte>(0, 0, 0, 0, 7, 7, 7, 7, 7, 7), file.readBytes().toList())
    // A 200 replaces the file with the whole body.
    assertNull(receive(10, 200, null))
    assertEquals(List<Byte>(10) { 7 }, file.readBytes().toList())
    file.writeBytes(ByteArray(4))
    // A range not starting at 4, or no Content-Range at all, gives E_RANGE. Seven bytes where 6
    // remain give E_INTEGRITY, a short body or a 500 gives E_UPDATE_NETWORK, and a paused check
    // gives E_CANCELLED.
    assertEquals("E_RANGE", receive(6, 206, "bytes 0-9/10"))
    assertEquals("E_RANGE", receive(6, 206, null))
    assertEquals("E_INTEGRITY", receive(7, 206, "bytes 4-9/10"))
    assertEquals("E_UPDATE_NETWORK", receive(3, 200, null))
    assertEquals("E_UPDATE_NETWORK", receive(10, 500, null))
    assertEquals("E_CANCELLED", receive(10, 200, null, paused = true))
  }

  @Test
  fun verifyBytesAndIdentity() {
    val file = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(1_048_576)) }
    val value = release.copy(size = file.length(), sha256 = MihouUpdatePolicy.checksum(file))
    MihouUpdatePolicy.verifyBytes(file, value)
    assertEquals("E_INTEGRITY", rejects { MihouUpdatePolicy.verifyBytes(file, value.copy(size = 5)) })
    assertEquals("E_INTEGRITY", rejects { MihouUpdatePolicy.verifyBytes(file, value.copy(sha256 = "ab".repeat(32))) })
    // The arguments in order are the installed package, its versionCode and its signers, then the
    // APK's package, versionCode, version name and signers.
    fun identity(installed: String = "com.briravik.mobile", code: Long = 1, own: Set<String> = setOf("s"), apk: String = "com.briravik.mobile", apkCode: Long = 3, version: String? = "1.1.0", signers: Set<String> = setOf("s")) =
      rejects { MihouUpdatePolicy.verifyIdentity(value, installed, code, own, apk, apkCode, version, signers) }
    assertNull(identity())
    // Each of these gives E_PACKAGE: packages that match each other but not the app, an APK
    // package unlike the app's, an APK code or version unlike the release, or an installed code
    // equal to the release's 3.
    listOf(identity(installed = "com.other", apk = "com.other"), identity(apk = "com.other"), identity(apkCode = 2), identity(version = "1.2.0"), identity(code = 3))
      .forEach { assertEquals("E_PACKAGE", it) }
    // Equal empty signer sets fail just as disjoint ones do.
    assertEquals("E_SIGNATURE", identity(own = emptySet(), signers = emptySet()))
    assertEquals("E_SIGNATURE", identity(signers = setOf("t")))
  }
}
