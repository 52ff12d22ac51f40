// Stand-in for the Flutter embedding's MethodChannel and MethodCall (no registry serves Flutter):
// only the members that MainActivity and the Dart side's player use.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }
}

class MethodCall(val method: String, private val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T = arguments as T
}
