package model

/**
 * The data of a push message: its key-value pairs.
 */
data class PushPayload(val data: Map<String, Any>)
