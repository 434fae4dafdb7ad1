package app.sbox.leanback.catchontv.ui

import android.app.AlertDialog
import android.content.Intent
import androidx.fragment.app.Fragment
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.data.AppCache
import app.sbox.leanback.netgo.R
import client.XtreamUpdateViewModel
import org.json.JSONArray
import org.json.JSONObject
import store.ContentCache
import store.ContentStore

/**
 * The cards of a menu entry or folder: an Xtream entry's category folders (from the index its
 * provider wrote, once the provider's update is done), a category folder's items, the live
 * channels, or the entry's own "list".
 */
internal suspend fun itemsOf(entry: JSONObject): ArrayList<JSONObject> {
    val cache = ContentCache.getInstance()
    val type = entry.optString("type").lowercase()
    val list: JSONArray = when (type) {
        "xtreamvod", "xtreamseries" -> when (val provider = ContentStore.getInstance().providers[entry.optString("xtKey")]) {
            is XtreamUpdateViewModel -> {
                provider.job?.join()
                cache.list(provider.cacheKey, provider.indexFile)
            }
            else -> JSONArray()
        }
        "live" -> JSONArray(AppCache.instance().channels)
        else -> if (type == "xtfolder" && entry.has("id") && !entry.has("list")) {
            val base = if (entry.optString("mType") == "series") "xtSeries" else "xtMovie"
            val xtKey = entry.optString("xtKey")
            val suffix = if (xtKey == "movie" || xtKey == "series") "" else xtKey
            cache.list("$base${suffix}_${entry.optString("id")}",
                (if (xtKey.isEmpty()) "" else "$xtKey/") + "${base}_${entry.optString("id")}.json")
        } else entry.optJSONArray("list") ?: JSONArray()
    }
    val items = ArrayList<JSONObject>()
    for (i in 0 until list.length()) list.optJSONObject(i)?.let { items.add(it) }
    return items
}

/** Lists an event's "urls" by name; the one chosen plays. */
internal fun showUrlChooser(fragment: Fragment, cont: JSONObject) {
    val urls = cont.optJSONArray("urls") ?: return
    val names = Array(urls.length()) { urls.getJSONObject(it).optString("name", urls.getJSONObject(it).optString("url")) }
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.choose_source)
        .setItems(names) { _, which ->
            val chosen = JSONObject(cont.toString()).put("url", urls.getJSONObject(which).getString("url"))
            fragment.startActivity(Intent(fragment.requireContext(), PlayerActivity::class.java).putExtra("contents", chosen.toString()))
        }
        .show()
}
