/*
 * Stand-in for the native library's reply decoder. The stand-in SboxNative replies in plain
 * JSON, so the reply is handed back as it is; nothing is decoded.
 */
package androidx.appcompat.widget

object k_2 {
    @JvmStatic
    fun m(reply: String, a: Any?, b: Any?): String = reply
}
