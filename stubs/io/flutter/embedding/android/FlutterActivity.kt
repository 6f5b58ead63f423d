// Stand-in for Flutter's FlutterActivity (Flutter's embedding is served by no registry here): an Activity
// whose onCreate creates the FlutterEngine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** Null until onCreate has run. */
    var flutterEngine: FlutterEngine? = null
        private set

    /** The context that Flutter hands to the host's code: this activity. */
    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
