/*
 * An Event of the given type carrying the payload of a clicked push.
 */
package event

import base.Event
import base.EventType
import model.PushPayload

class PushClickedEvent(eventType: EventType, val payload: PushPayload) : Event(eventType) {
    override fun toString(): String {
        return "PushClickedEvent(payload=$payload)"
    }
}
