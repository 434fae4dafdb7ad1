/*
 * Adds the session token to a request and passes it to the native bridge as JSON text.
 */
package client

import com.sbox.leanback.utils.SboxNative
import org.json.JSONObject

object RequestSigner {
    /** Sends [request] to the native layer with the session [token] attached and returns its reply. */
    @JvmStatic
    fun sign(request: JSONObject, payload: String, token: String): String {
        // The token is written into the caller's own object, which keeps it after the call.
        request.put("token", token)
        return SboxNative.getInstance().sboxJniCall(request.toString())
    }
}
