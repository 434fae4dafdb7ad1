package app.sbox.leanback.catchontv.ui

import android.app.AlertDialog
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.VerticalGridPresenter
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.data.AppCache
import app.sbox.leanback.netgo.R
import client.XtreamUpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import presenter.ContentCardPresenter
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
            val provider = ContentStore.getInstance().providers[entry.optString("xtKey")] as? XtreamUpdateViewModel
            val id = entry.optString("id")
            if (provider == null) JSONArray() else cache.list("${provider.cacheKey}_$id", provider.categoryFile(id))
        } else entry.optJSONArray("list") ?: JSONArray()
    }
    val items = ArrayList<JSONObject>()
    for (i in 0 until list.length()) list.optJSONObject(i)?.let { items.add(it) }
    return items
}

/** Shows the cards of every one of [sources] in [fragment]'s grid of [columns] columns. */
internal fun fillGrid(fragment: VerticalGridSupportFragment, columns: Int, listener: OnItemViewClickedListener, sources: List<JSONObject>) {
    fragment.gridPresenter = VerticalGridPresenter().apply { numberOfColumns = columns }
    val items = ArrayObjectAdapter(ContentCardPresenter(fragment.requireContext(), fragment))
    fragment.adapter = items
    fragment.onItemViewClickedListener = listener
    CoroutineScope(Dispatchers.Main).launch {
        for (source in sources) items.addAll(items.size(), withContext(Dispatchers.IO) { itemsOf(source) })
    }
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
