// Stand-in for the Flutter binary messenger (obfuscated q2.b_2). There is no Dart side here: each
// message sent on a channel is logged and kept, so a caller can see what reached the Flutter layer.
package q2

import android.util.Log

class b_2 {
    data class Message(val channel: String, val method: String, val arguments: Any?)

    val messages = mutableListOf<Message>()

    fun send(channel: String, method: String, arguments: Any?) {
        Log.i("FlutterMessenger", "$channel: $method($arguments)")
        messages += Message(channel, method, arguments)
    }
}
