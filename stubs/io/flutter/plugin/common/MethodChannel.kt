// Stand-in for Flutter's MethodChannel (Flutter's engine is served by no registry here): a named channel
// on the BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.receive(name, MethodCall(method, arguments))
}
