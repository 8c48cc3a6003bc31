// Stand-in for the plugin registrant that the Flutter tool generates from the Dart packages
// (io.flutter.*, not served). Their native halves are not part of this project, so it registers
// none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
