/*
 * Flutter activity with no code of its own; all behaviour comes from FlutterActivity.
 */
package com.lanrovio.prepaid.redone_prepaid_app;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
