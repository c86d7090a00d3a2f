/*
 * Carries the country code and id type of an eKYC request, and converts to and from the positional
 * list used by EkycMessageCodec.
 */
package unnamed

/**
 * ============================================================================
 * DATA CLASSES FOR PIGEON COMMUNICATION
 * ============================================================================
 */
data class EkycRequest (
  val countryCode: String,
  val idType: String
)
 {
  companion object {
    /**
     * Reads fields by position, so the order in toList must match; a short list or a non-String
     * element throws.
     */
    fun fromList(list: List<Any?>): EkycRequest {
      val countryCode = list[0] as String
      val idType = list[1] as String
      return EkycRequest(countryCode, idType)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      countryCode,
      idType,
    )
  }
}
