package com.evralin.hub

/**
 * A refusal from the hub or from the session rules. The modules reject with HTTP_<status> and
 * this message.
 */
class NativeAuthError(val status: Int, message: String) : Exception(message)
