// Stand-in for the registrant that the Flutter tool generates from the app's plugin list. This repository
// has no plugin list, so it registers none.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @Suppress("UNUSED_PARAMETER")
    fun registerWith(flutterEngine: FlutterEngine) {}
}
