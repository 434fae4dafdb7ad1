/*
 * Runs a webcast search for one source through the native bridge and turns the JSON array reply
 * into card items.
 */
package app.sbox.leanback.catchontv.webcast

import com.sbox.leanback.utils.SboxNative
import org.json.JSONArray
import org.json.JSONObject

/** One webcast source of the app data ("id", "name"); [search] asks the native layer for its matches. */
class WebcastItem(val source: JSONObject) {
    fun search(query: String): ArrayList<JSONObject> {
        // The native side picks its work by "function"; the source's "id" and the query go with
        // it.
        val request = JSONObject().put("function", "omni.searchWebcast").put("source", source.optString("id")).put("q", query)
        val found = JSONArray(SboxNative.getInstance().sboxJniCall(request.toString()))
        val items = ArrayList<JSONObject>()
        // Each result is tagged "webcast" in place, so card drawing gives it the webcast colour.
        for (i in 0 until found.length()) items.add(found.getJSONObject(i).put("type", "webcast"))
        return items
    }
}
