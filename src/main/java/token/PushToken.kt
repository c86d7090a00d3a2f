package token

/**
 * A push token and the push service that issued it.
 */
data class PushToken(val token: String, val pushService: String)
