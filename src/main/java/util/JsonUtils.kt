/*
 * Builds a JSONObject from alternating keys and values.
 */
package util

import org.json.JSONObject

object JsonUtils {
    /** A JSONObject from key, value pairs: create("a", 1, "b", 2). */
    @JvmStatic
    fun create(vararg pairs: Any?): JSONObject {
        val json = JSONObject()
        // Keys go through toString; with an odd count the last key has no value and is dropped,
        // and a null value leaves its key out.
        for (i in 0 until pairs.size - 1 step 2) json.put(pairs[i].toString(), pairs[i + 1])
        return json
    }
}
