// Stand-in for the Flutter engine's channels: send is Dart calling, toDart is Dart called.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface passing encoded bytes with asynchronous replies; this
 * stub hands MethodCall objects straight to handlers and returns the reply from send.
 */
class BinaryMessenger(val toDart: (MethodCall) -> Unit) {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

    fun send(channel: String, call: MethodCall) =
        MethodChannel.Result().also { handlers[channel]?.onMethodCall(call, it) }.reply
}

class MethodCall(val method: String, private val arguments: Map<*, *>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String) = arguments[key] as T?
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    class Result {
        var reply: Any? = null
        fun success(value: Any?) { reply = value }
        /**
         * Only the code is kept; Flutter also passes message and details to Dart.
         */
        fun error(code: String, message: String?, details: Any?) { reply = code }
        fun notImplemented() { reply = "notImplemented" }
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) { messenger.handlers[name] = handler }

    /**
     * Delivered synchronously to the toDart lambda with no codec or reply callback, unlike
     * Flutter's asynchronous invokeMethod.
     */
    fun invokeMethod(method: String, arguments: Map<*, *>) = messenger.toDart(MethodCall(method, arguments))
}
