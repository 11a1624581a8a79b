/*
 * Holds one validated update release. json() writes the same keys that MihouUpdatePolicy.parse
 * reads, plus schema 1 and the package and product it checks, so a stored copy passes parse again.
 */
package com.briravik.mobile

import org.json.JSONObject

data class Release(
  val version: String,
  val versionCode: Long,
  val apkUrl: String,
  val sha256: String,
  val size: Long,
  val notes: String,
  val minSdk: Int,
) {
  fun json(): JSONObject = JSONObject()
    .put("schema", 1)
    .put("packageName", MihouUpdatePolicy.PACKAGE)
    .put("product", MihouUpdatePolicy.PRODUCT)
    .put("version", version)
    .put("versionCode", versionCode)
    .put("apkUrl", apkUrl)
    .put("sha256", sha256)
    .put("size", size)
    .put("notes", notes)
    .put("minAndroidSdk", minSdk)
}
