/*
 * A process-wide singleton from SboxApplication.single; building it first gets the JniHelper
 * instance, so that helper exists before callers continue.
 */
package services

import app.sbox.leanback.catchontv.SboxApplication
import jni.JniHelper

/** The app's services that the native requests need; getting it makes sure they are started. */
class AppServices private constructor() {
    init {
        JniHelper.getInstance()
    }

    companion object {
        @JvmStatic
        fun getInstance(): AppServices = SboxApplication.single { AppServices() }
    }
}
