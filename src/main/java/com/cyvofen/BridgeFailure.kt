package com.cyvofen

/**
 * A failure that JavaScript receives with its own code, through NodexRuntime.failure.
 */
class BridgeFailure(val code: String, message: String) : Exception(message)
