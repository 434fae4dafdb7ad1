/*
 * Sends the prepay code to the native bridge as an oass.actiByPrepayCode request, with the store's
 * current host, and returns the parsed reply. Any xtreamInfo entries and any adultXtream object in
 * the reply are merged into the store's xtreamInfos map. A reply that cannot be parsed yields an
 * empty object rather than null.
 */
package app.splash

import androidx.appcompat.widget.k_2
import com.sbox.leanback.utils.SboxNative
import store.ContentStore
import jni.JniHelper
import org.json.JSONObject

internal suspend fun activatePrepayCode(code: String): JSONObject {
    val staticStore = ContentStore.getInstance()
    val op = JSONObject().apply {
        put("function", "oass.actiByPrepayCode")
        put("app", "YOUR_APP_ID")
        put("host", staticStore.host)
        put("code1", code)
        put("code2", code)
    }
    JniHelper.getInstance()
    // The native reply is passed through k_2.m before parsing, after JniHelper.getInstance(), in
    // the same order hostsFetch uses.
    val unobfuscated = k_2.m(SboxNative.getInstance().sboxJniCall(op.toString()), null, null)
    val res: JSONObject = try {
        JSONObject(unobfuscated).apply {
            try {
                val xtreamInfo = getJSONObject("xtreamInfo")
                // Each entry gets its own key copied in under "key"; an entry that is not an
                // object is skipped without ending the loop.
                for (key in xtreamInfo.keys()) {
                    try {
                        val obj = xtreamInfo.getJSONObject(key)
                        obj.put("key", key)
                        staticStore.xtreamInfos.put(key, obj)
                    } catch (e: Exception) { }
                }
            } catch (e: Exception) { }
            if (has("adultXtream"))
                staticStore.xtreamInfos.put("adultXtream", getJSONObject("adultXtream"))
        }
    } catch (e: Exception) {
        JSONObject()
    }

    return res
}
