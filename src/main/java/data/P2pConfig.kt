/*
 * Keeps the P2P flags in one shared object and sends the native bridge a stop call.
 */
package data

import app.sbox.leanback.catchontv.SboxApplication
import com.sbox.leanback.utils.SboxNative
import org.json.JSONObject

/** The operator's P2P settings; [stop] tells the native layer to stop P2P. */
class P2pConfig {
    var enabled = false
    var urlBase = ""
    var stopped = false

    fun stop() {
        SboxNative.getInstance().sboxJniCall(JSONObject().put("function", "omni.p2pStop").toString())
        // Set only after the native call returns, so a call that throws leaves stopped false.
        stopped = true
    }

    companion object {
        @JvmStatic
        fun getInstance(): P2pConfig = SboxApplication.single { P2pConfig() }
    }
}
