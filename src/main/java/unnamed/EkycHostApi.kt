/*
 * Defines the eKYC calls Dart can make into Kotlin and wires them to message channels. setUp
 * registers one channel per method, each named after the method and using EkycMessageCodec. Each
 * handler unpacks any argument from the message list, calls the matching EkycHostApi method and
 * turns its Result into a reply through PigeonErrors. Passing a null api removes every handler.
 * Calling setUp again replaces the earlier registrations.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * ============================================================================
 * KOTLIN HOST API
 * ============================================================================
 */
interface EkycHostApi {
  /** Get platform version */
  fun getPlatformVersion(callback: (Result<String>) -> Unit)
  /**
   * Receives the config decoded from the first element of the Dart message.
   */
  fun setupConfig(config: ObraRelConfig, callback: (Result<Unit>) -> Unit)
  fun performPassportEkyc(callback: (Result<Unit>) -> Unit)
  /**
   * Receives the country code and id type decoded from the first element of the Dart message.
   */
  fun performAnyIdEkyc(request: EkycRequest, callback: (Result<Unit>) -> Unit)
  fun performMyKadEkyc(callback: (Result<Unit>) -> Unit)
  companion object {
    /** The codec used by EkycHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // The custom codec is required so that ObraRelConfig and EkycRequest arguments decode into
      // objects.
      EkycMessageCodec
    }
    /** Sets up an instance of `EkycHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: EkycHostApi?) {
      // Each run block scopes its own channel variable, so the five registrations can reuse the
      // name.
      run {
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.wise_ai_ekyc.EkycHostApi.getPlatformVersion", codec)
        if (api != null) {
          // The incoming message carries no arguments here and is ignored.
          channel.setMessageHandler { _, reply ->
            api.getPlatformVersion{ result: Result<String> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                // Failures go back through PigeonErrors.fromThrowable and successes through
                // wrapValue. The reply is sent only when the api invokes the callback, which may
                // be later.
                reply.reply(PigeonErrors.fromThrowable(error))
              } else{
                val data = result.getOrNull()
                reply.reply(PigeonErrors.wrapValue(data))
              }
            }
          }
        } else {
          // With no api the handler is cleared, so messages on this channel get no Kotlin
          // response.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.wise_ai_ekyc.EkycHostApi.setupConfig", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Index 0 must hold a ObraRelConfig decoded by EkycMessageCodec; any other type throws
            // ClassCastException.
            val configArg = args[0] as ObraRelConfig
            api.setupConfig(configArg) { result: Result<Unit> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(PigeonErrors.fromThrowable(error))
              } else{
                // A Unit success still replies, with null wrapped as the value, so Dart receives
                // an answer.
                reply.reply(PigeonErrors.wrapValue(data=null))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // This channel is registered before performPassportEkyc, unlike the interface order. Each
        // channel is independent, so the order of these blocks has no effect.
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.wise_ai_ekyc.EkycHostApi.performMyKadEkyc", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.performMyKadEkyc{ result: Result<Unit> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(PigeonErrors.fromThrowable(error))
              } else{
                reply.reply(PigeonErrors.wrapValue(data=null))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.wise_ai_ekyc.EkycHostApi.performPassportEkyc", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.performPassportEkyc{ result: Result<Unit> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(PigeonErrors.fromThrowable(error))
              } else{
                reply.reply(PigeonErrors.wrapValue(data=null))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.wise_ai_ekyc.EkycHostApi.performAnyIdEkyc", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // EkycMessageCodec decodes this into an EkycRequest from its two-field list; any other
            // type throws ClassCastException.
            val requestArg = args[0] as EkycRequest
            api.performAnyIdEkyc(requestArg) { result: Result<Unit> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(PigeonErrors.fromThrowable(error))
              } else{
                reply.reply(PigeonErrors.wrapValue(data=null))
              }
            }
          }
        } else {
          // Cleared like the others when api is null.
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
