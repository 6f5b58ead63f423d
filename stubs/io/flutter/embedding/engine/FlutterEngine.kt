// Stand-in for Flutter's FlutterEngine and its DartExecutor (Flutter's embedding is served by no registry
// here): the engine only carries the messenger between the app's channels and the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
