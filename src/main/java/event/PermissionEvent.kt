package event

import base.Event
import base.EventType
import model.PermissionStatus

class PermissionEvent(eventType: EventType, val result: PermissionStatus) : Event(eventType) {
    /**
     * Prints only the result; the event type is left out.
     */
    override fun toString(): String {
        return "PermissionEvent(result=$result)"
    }
}
