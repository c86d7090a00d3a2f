package action

/**
 * The action a click on a campaign triggers: its type and the payload it carries.
 */
data class ClickAction(val actionType: String, val payload: Map<String, Any>)
