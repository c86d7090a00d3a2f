/*
 * Holds whether a permission was granted; create always yields a not-granted result.
 */
package event

class PermissionResult internal constructor(val isGranted: Boolean) {
    companion object {
        fun create() = PermissionResult(false)
    }
}
