// Stand-in for Flutter (outside code): the hooks a plugin registers with its host activity.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Holds only ActivityResultListener of Flutter's many members.
 */
public interface PluginRegistry {
    /** Gets the results of the screens the plugin started for result; true when it handled one. */
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
