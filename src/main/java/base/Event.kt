/*
 * Base for events; each instance keeps the EventType it was created with.
 */
package base

open class Event(val eventType: EventType)
