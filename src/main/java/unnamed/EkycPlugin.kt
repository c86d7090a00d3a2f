/*
 * Bridges Dart calls to the native Ekyc screen. setupConfig starts EkycSdk and stores encryption
 * settings in ResultHolder, and each perform call launches Ekyc with a country code and an ID
 * type. onActivityResult then reads ResultHolder's stored result and pushes it to Dart through
 * EkycFlutterApi. IF_ENCRYPTION is read when each screen is launched, so a setupConfig call made
 * after a launch does not change that screen's flag.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obrarel.ekyc110.ekyc.Ekyc
import core.EkycSdk
import core.ResultHolder
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry

/**
 * ============================================================================
 * PLUGIN: HOST API IMPLEMENTATION
 * ============================================================================
 * Starts the Ekyc screen for each perform call and sends its result to Dart when it finishes.
 */
class EkycPlugin(private val activity: Activity, binaryMessenger: BinaryMessenger) : EkycHostApi, PluginRegistry.ActivityResultListener {
  companion object {
    /**
     * onActivityResult answers only for this request code, so it must not clash with other codes
     * the host activity uses.
     */
    const val EKYC_REQUEST = 7001
    private const val TAG = "EkycPlugin"
  }
  private val flutterApi = EkycFlutterApi(binaryMessenger)

  override fun getPlatformVersion(callback: (Result<String>) -> Unit) {
    callback(Result.success("Android " + Build.VERSION.RELEASE))
  }
  /**
   * runCatching turns an exception from either step into Result.failure; if init succeeds and
   * setEncryption throws, the SDK stays initialised even though the call reports failure.
   */
  override fun setupConfig(config: ObraRelConfig, callback: (Result<Unit>) -> Unit) {
    callback(runCatching {
      EkycSdk.init(activity.applicationContext, config.serviceUrl, config.apiKey)
      ResultHolder.setEncryption(config.encryptionKey, config.encryptionIv, config.encryptionSalt,
        config.encryptionAlgorithm, config.encryptionTransformation)
    })
  }
  override fun performMyKadEkyc(callback: (Result<Unit>) -> Unit) {
    startEkyc("MYS", "ID", callback)
  }
  /** Ekyc needs a country code; its passport path does not use it. */
  override fun performPassportEkyc(callback: (Result<Unit>) -> Unit) {
    startEkyc("MYS", "PASSPORT", callback)
  }
  /**
   * The request's country code and ID type reach the screen unchecked.
   */
  override fun performAnyIdEkyc(request: EkycRequest, callback: (Result<Unit>) -> Unit) {
    startEkyc(request.countryCode, request.idType, callback)
  }
  /** The call succeeds once the screen is started; its outcome reaches Dart through EkycFlutterApi. */
  private fun startEkyc(countryCode: String, idType: String, callback: (Result<Unit>) -> Unit) {
    // Failure here means building or starting the intent threw, for example
    // ActivityNotFoundException.
    callback(runCatching {
      val intent = Intent(activity, Ekyc::class.java)
      intent.putExtra("COUNTRY_CODE", countryCode)
      intent.putExtra("ID_TYPE", idType)
      // Results are encrypted when setupConfig gave usable encryption settings.
      intent.putExtra("IF_ENCRYPTION", ResultHolder.isEncryptionReady())
      activity.startActivityForResult(intent, EKYC_REQUEST)
    })
  }
  /**
   * A stored result goes to onEkycComplete, unless it is an error result. Errors and cancels go
   * to onEkycException.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Returning false leaves results for other request codes to other listeners.
    if (requestCode != EKYC_REQUEST) {
      return false
    }
    // Any result code other than RESULT_OK ignores what ResultHolder holds, and an OK result with
    // nothing stored is handled as a cancel.
    val result = if (resultCode == Activity.RESULT_OK) ResultHolder.getResult() else null
    // Delivery errors are only logged; nothing retries.
    val report: (Result<Unit>) -> Unit = { it.exceptionOrNull()?.let { e -> Log.e(TAG, "Result not delivered to Dart", e) } }
    // {"status":"error"} goes to onEkycException, while {"status":"success"} or text that is not a
    // JSON object goes to onEkycComplete.
    if (result != null && !isError(result)) {
      flutterApi.onEkycComplete(result, report)
    } else {
      flutterApi.onEkycException(result ?: canceled(data), report)
    }
    return true
  }
  private fun isError(result: String): Boolean {
    // A parse failure, a root that is not an object, or a status that is not a string all count as
    // not an error.
    return runCatching {
      JsonParser.parseString(result).asJsonObject.get("status")?.asString == "error"
    }.getOrDefault(false)
  }
  /** The screens' cancel extras as JSON; a cancel without data has only the status. */
  private fun canceled(data: Intent?): String {
    val json = JsonObject()
    // With no STATUS extra, or no data at all, the status reads CANCELLED.
    json.addProperty("status", data?.getStringExtra("STATUS") ?: "CANCELLED")
    json.addProperty("message", data?.getStringExtra("MESSAGE"))
    json.addProperty("sessionId", data?.getStringExtra("SESSION_ID"))
    return json.toString()
  }
}
