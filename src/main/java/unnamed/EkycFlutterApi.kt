/*
 * Sends eKYC outcomes from Kotlin to Dart. Each call opens a message channel named after the
 * method and passes the JSON string as a one-element list. The reply becomes a Result for the
 * caller's callback: a list longer than one element is read as an error code, message and details,
 * a shorter list counts as success, and anything else is a channel error.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
class EkycFlutterApi(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by EkycFlutterApi. */
  val codec: MessageCodec<Any?> by lazy {
      // Only String arguments are sent, so the plain standard codec is enough here.
      StandardMessageCodec()
    }
  }
  fun onEkycComplete(jsonStrArg: String, callback: (Result<Unit>) -> Unit)
{
    val channelName = "dev.flutter.pigeon.wise_ai_ekyc.EkycFlutterApi.onEkycComplete"
    val channel = BasicMessageChannel(binaryMessenger, channelName, codec)
    channel.send(listOf(jsonStrArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(  it[0] as String,
    it[1] as String,
    it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // A null or non-list reply becomes an error built from the channel name.
        callback(Result.failure(PigeonErrors.fromChannelName(channelName)))
      }
    }
  }
  fun onEkycException(jsonStrArg: String, callback: (Result<Unit>) -> Unit)
{
    val channelName = "dev.flutter.pigeon.wise_ai_ekyc.EkycFlutterApi.onEkycException"
    val channel = BasicMessageChannel(binaryMessenger, channelName, codec)
    channel.send(listOf(jsonStrArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(  it[0] as String,
    it[1] as String,
    it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(PigeonErrors.fromChannelName(channelName)))
      }
    }
  }
}
