// Stand-in for Flutter's BinaryMessenger (Flutter's engine is served by no registry here). It keeps each
// channel's handler by name and also plays the Dart side: send() makes a method call on a channel, and
// sentToDart keeps, in order, the calls that the app makes to Dart with invokeMethod.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Each call that the app sent to Dart (on the main thread, as Flutter asks), with its channel's name. */
    val sentToDart = ArrayList<Pair<String, MethodCall>>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    internal fun receive(channel: String, call: MethodCall) {
        sentToDart.add(channel to call)
    }

    /** Sends a call as Dart does; the app answers the returned reply now or later. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** What Dart gets back for one call; as in Flutter, a second reply throws. */
    class Reply : MethodChannel.Result {
        @Volatile
        var answered = false
            private set
        var value: Any? = null
            private set
        var notImplemented = false
            private set

        override fun success(result: Any?) {
            check(!answered) { "Reply already submitted" }
            value = result
            answered = true
        }

        override fun notImplemented() {
            check(!answered) { "Reply already submitted" }
            notImplemented = true
            answered = true
        }

        override fun toString() = if (notImplemented) "notImplemented" else if (answered) "success($value)" else "no reply yet"
    }
}
