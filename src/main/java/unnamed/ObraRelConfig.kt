/*
 * Flattens the eKYC service settings into a seven-element list and rebuilds them from one. toList
 * writes the fields in a fixed order and fromList reads them back by index, so the two orders must
 * change together.
 */
package unnamed

/**
 * What the SDK needs to reach the eKYC service: its URL and API key, and the settings that
 * encrypt the result (all null when the result goes out in clear text).
 */
data class ObraRelConfig (
  val serviceUrl: String,
  val apiKey: String,
  val encryptionKey: String? = null,
  val encryptionIv: String? = null,
  val encryptionSalt: String? = null,
  val encryptionAlgorithm: String? = null,
  val encryptionTransformation: String? = null
)
 {
  companion object {
    /** Indices must follow toList order. */
    fun fromList(list: List<Any?>): ObraRelConfig {
      // A list shorter than seven throws IndexOutOfBoundsException. A null or non-string at index
      // 0 or 1 fails the cast, while indices 2 to 6 may hold null.
      val serviceUrl = list[0] as String
      val apiKey = list[1] as String
      val encryptionKey = list[2] as String?
      val encryptionIv = list[3] as String?
      val encryptionSalt = list[4] as String?
      val encryptionAlgorithm = list[5] as String?
      val encryptionTransformation = list[6] as String?
      return ObraRelConfig(serviceUrl, apiKey, encryptionKey, encryptionIv, encryptionSalt, encryptionAlgorithm, encryptionTransformation)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      serviceUrl,
      apiKey,
      encryptionKey,
      encryptionIv,
      encryptionSalt,
      encryptionAlgorithm,
      encryptionTransformation,
    )
  }
}
