/*
 * Keeps parsed catalogue lists and detail items in memory behind one lock. Lists load lazily from
 * the files dir on their first read, and refresh drops them by key prefix so the next read goes
 * back to disk.
 */
package store

import app.sbox.leanback.catchontv.SboxApplication
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Processed content: the catalogue files as the browse screens read them, kept until a provider
 * update refreshes them, and the items opened on the detail screen.
 */
class ContentCache {
    private val lists = HashMap<String, JSONArray>()
    private val items = HashMap<String, JSONObject>()

    /** Drops every list whose key starts with [key], so the next read goes to the file. */
    @Synchronized
    fun refresh(key: String) {
        // Prefix match: refresh("movies") also drops a list kept under "movies/action".
        lists.keys.removeAll { it.startsWith(key) }
    }

    /** The list in [file] (below the files dir), read once and kept under [key]. */
    @Synchronized
    fun list(key: String, file: String): JSONArray = lists.getOrPut(key) {
        // A missing or unparsable file gives an empty array, and getOrPut keeps that empty array
        // under the key until refresh drops it.
        try { JSONArray(File(SboxApplication.appContext().filesDir, file).readText()) } catch (e: Exception) { JSONArray() }
    }

    @Synchronized
    fun put(item: JSONObject, replace: Boolean) {
        val key = ContentStore.itemKey(item)
        // Items with the same type, xtKey and id share a key; without replace, the first stored
        // copy wins.
        if (replace || !items.containsKey(key)) items[key] = item
    }

    companion object {
        @JvmStatic
        fun getInstance(): ContentCache = SboxApplication.single { ContentCache() }
    }
}
