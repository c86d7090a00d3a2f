/*
 * An Event of the given type carrying a push token.
 */
package event

import base.Event
import base.EventType
import token.PushToken

class TokenEvent(eventType: EventType, val token: PushToken) : Event(eventType) {
    override fun toString(): String {
        return "TokenEvent(token=$token)"
    }
}
