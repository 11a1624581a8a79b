/*
 * Waiting and promise-reading helpers shared by the tests.
 */
package com.briravik.mobile

import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Polls every 10 ms and fails with an IllegalStateException once millis pass without the condition
 * holding.
 */
fun until(millis: Long = 10_000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + millis
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(10)
  }
}

fun CompletableFuture<Any?>.value(): Any? = get(20, TimeUnit.SECONDS)

/**
 * Gives null when the promise resolves; a TimeoutException from value() is not caught here.
 */
fun CompletableFuture<Any?>.code(): String? =
  try { value(); null } catch (error: ExecutionException) { (error.cause as Rejection).code }

fun Any?.entries(): Map<String, Any?> = (this as WritableMap).toHashMap()

/** The code of the UpdateError that action throws. */
fun rejects(action: () -> Unit): String? = try { action(); null } catch (error: UpdateError) { error.code }
