/*
 * Stand-in for the helper that loads the native client library; with the stand-in SboxNative
 * there is nothing to load.
 */
package jni

class JniHelper private constructor() {
    companion object {
        private val instance = JniHelper()

        @JvmStatic
        fun getInstance(): JniHelper = instance
    }
}
