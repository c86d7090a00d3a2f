/*
 * Builds the list envelopes that channel handlers reply with: one element for a value and three
 * for an error.
 */
package unnamed

import android.util.Log

/**
 * ============================================================================
 * REPLY ENVELOPES FOR PIGEON CHANNELS
 * ============================================================================
 */
object PigeonErrors {
  /** A success reply is the value alone in a one-element list. */
  fun wrapValue(data: Any?): List<Any?> {
    return listOf(data)
  }
  /** An error reply is the triple code, message and details. */
  fun fromThrowable(exception: Throwable): List<Any?> {
    return if (exception is FlutterError) {
      listOf(
        exception.code,
        exception.message,
        exception.details
      )
    } else {
      // Any other throwable reports its simple class name as the code, its toString as the
      // message, and its cause plus full stack trace as the details.
      listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
      )
    }
  }
  fun fromChannelName(channelName: String): FlutterError {
    // Details are an empty string rather than null.
    return FlutterError("channel-error",  "Unable to establish connection on channel: '$channelName'.", "")
  }
}
