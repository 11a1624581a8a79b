/*
 * Builds both packages on a real context and checks that each gives no view managers and exactly
 * one module. It then compares each module's name and constants with fixed values.
 */
package com.briravik.mobile

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
  @Test
  fun packagesGiveOneModuleEachAndNoViewManagers() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val constants = listOf(MihouUpdatePackage(), MihouRealtimeAudioPackage()).map { pack ->
      assertEquals(emptyList<Any>(), pack.createViewManagers(context))
      // single() fails if a package gives no module or more than one.
      pack.createNativeModules(context).single().let { it.getName() to (it as ReactContextBaseJavaModule).getConstants() }
    }
    assertEquals(
      listOf(
        "MihouUpdater" to mapOf("packageName" to "com.briravik.mobile", "productId" to "merged", "updateRoot" to "https://updates.example/downloads/mobile/android/"),
        "MihouRealtimeAudio" to mapOf("protocol" to 1, "inputRate" to 16000, "outputRate" to 24000),
      ),
      constants,
    )
  }
}
