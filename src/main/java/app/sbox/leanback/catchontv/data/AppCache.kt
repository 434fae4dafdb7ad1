package app.sbox.leanback.catchontv.data

import app.sbox.leanback.catchontv.SboxApplication
import org.json.JSONArray
import org.json.JSONObject
import store.ContentStore
import java.util.Locale

/**
 * The live channels of the app data, less the groups the filter map hides (essential groups are
 * always shown).
 */
class AppCache {
    private var source: JSONObject? = null
    private var list = ArrayList<JSONObject>()

    val channels: ArrayList<JSONObject>
        get() {
            if (source !== ContentStore.getInstance().info) reload(false)
            return list
        }

    /** Rebuilds the channel list from the store's app data and filter map, whatever [fetch] says. */
    fun reload(fetch: Boolean) {
        val store = ContentStore.getInstance()
        val all = store.info.optJSONArray("channels") ?: JSONArray()
        val shown = ArrayList<JSONObject>()
        for (i in 0 until all.length()) {
            val channel = all.optJSONObject(i) ?: continue
            val group = channel.optString("group").lowercase(Locale.getDefault())
            if (store.essentialMap.optBoolean(group) || store.groupFilterMap.optBoolean(group, true)) shown.add(channel)
        }
        source = store.info
        list = shown
    }

    companion object {
        @JvmStatic
        fun instance(): AppCache = SboxApplication.single { AppCache() }
    }
}
