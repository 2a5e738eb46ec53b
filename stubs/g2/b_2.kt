// Stand-in for the Flutter method channel (obfuscated g2.b_2): a named channel on a messenger.
package g2

class b_2(private val messenger: q2.b_2, private val name: String) {

    /** Invokes method on the Dart side. No Dart side answers here, so callback is never called. */
    fun i(method: String, arguments: Any?, callback: Any?) {
        messenger.send(name, method, arguments)
    }
}
