/*
 * Stand-in for React Native's bridge (react-android is not served here): the package interface
 * through which the host asks for native modules and view managers.
 */
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(context: ReactApplicationContext): List<NativeModule>
  fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>
}
