/*
 * Builds one EkycPlugin and attaches it both as the engine's activity-result listener and as the
 * handler for EkycHostApi calls, so the same object that launches screens also receives their
 * results.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

import unnamed.EkycHostApi;
import unnamed.EkycPlugin;

/**
 * The app's plugin registrant, as Flutter's tooling generates it: the Flutter activity calls it
 * once its engine runs.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        EkycPlugin plugin = new EkycPlugin(flutterEngine.getActivity(), flutterEngine.getBinaryMessenger());
        flutterEngine.addActivityResultListener(plugin);
        EkycHostApi.Companion.setUp(flutterEngine.getBinaryMessenger(), plugin);
    }
}
