/*
 * Stand-in for React Native's bridge: the view manager type, named by ReactPackage only.
 */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
