/*
 * An Event of the given type carrying the outcome of a permission request.
 */
package event

import base.Event
import base.EventType

class PermissionEvent(eventType: EventType, val result: PermissionResult) : Event(eventType) {
    override fun toString(): String {
        return "PermissionEvent(result=$result)"
    }
}
