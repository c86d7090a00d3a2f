// Stand-in for Flutter (outside code): the engine a Flutter activity runs; it carries the messenger to Dart and hands the activity's
// results to the plugins that listen for them.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public final class FlutterEngine {
    private final Activity activity;
    private final DartMessenger messenger = new DartMessenger();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();

    public FlutterEngine(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The platform's end of the messenger. */
    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    /** Dart's end of the messenger. */
    public BinaryMessenger getDartMessenger() {
        return messenger.getDartSide();
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    /** Offers the result to each listener until one handles it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first listener that returns true, whereas Flutter's own plugin binding
        // offers the result to every listener and returns whether any handled it.
        for (PluginRegistry.ActivityResultListener listener : resultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }
}
