/*
 * Static wrappers around JSONObject lookups.
 */
package util

import org.json.JSONObject

object JsonHelper {
    /** The string under [key], or [fallback] when it is missing or null. */
    @JvmStatic
    fun optString(json: JSONObject, key: String, fallback: String?): String? =
        if (json.isNull(key)) fallback else json.optString(key, fallback)

    @JvmStatic
    fun optJSONObject(json: JSONObject, key: String): JSONObject? = json.optJSONObject(key)
}
