/*
 * Enumerates the three kinds of event an Event can carry.
 */
package base

enum class EventType {
    PERMISSION,
    PUSH_CLICKED,
    TOKEN_AVAILABLE
}
