// Stand-in for the registrant that Flutter's tool generates from the Dart side's plugins: this
// project's Dart side is not here, so it registers nothing.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
    }
}
