/*
 * A rejection from the update flow: code becomes the promise's reject code and the message is
 * shown to the user.
 */
package com.briravik.mobile

class UpdateError(val code: String, message: String) : Exception(message)
