/*
 * Stand-in for React Native's bridge: the JS module that receives device events. The host that
 * plays the JS side implements emit.
 */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
