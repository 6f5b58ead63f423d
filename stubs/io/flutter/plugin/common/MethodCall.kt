// Stand-in for Flutter's MethodCall (Flutter's engine is served by no registry here): a method name and
// its arguments, a map or a list as Dart sent them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under key in map arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?

    override fun toString() = "$method($arguments)"
}
