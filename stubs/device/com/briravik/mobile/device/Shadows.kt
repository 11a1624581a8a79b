/*
 * Robolectric shadows that stand in for the device where Robolectric's own fall short, so that
 * PackageManager.getPackageArchiveInfo parses a downloaded APK as a device does. They are listed in
 * src/test/resources/robolectric.properties.
 */
package com.briravik.mobile.device

import android.content.pm.SigningInfo
import android.os.incremental.IncrementalManager
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The framework reads an APK through a memory map, which fails on the JVM; answering true here
 * makes it read the file plainly.
 */
@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class ShadowIncrementalManager {
  companion object {
    @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor?) = true
  }
}

/**
 * Takes the place of Robolectric's SigningInfo shadow, which hides the signers that the parser
 * found; with no methods of its own, the real SigningInfo answers.
 */
@Implements(SigningInfo::class)
class ShadowSigningInfo
