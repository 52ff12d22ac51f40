// Stand-in for the Flutter embedding's FlutterEngine and DartExecutor (no registry serves
// Flutter): an engine whose executor holds the messenger between the Dart side and Android.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
