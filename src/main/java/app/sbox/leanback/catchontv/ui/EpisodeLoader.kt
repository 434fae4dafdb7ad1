package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ListRow
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Loads the episodes behind an episode card's omniiptv:// url into new season rows of the detail
 * screen (LoadSeriesData does the work) and collects them in [list].
 */
class EpisodeLoader(private val url: String, private val list: ArrayList<JSONObject>,
                    private val fragment: ContentsDetailFragment.ContentRowsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val first = fragment.rowsAdapter.size()
        LoadSeriesData("", fragment.contentJson, fragment, url, "")(scope)
        for (r in first until fragment.rowsAdapter.size()) {
            val row = fragment.rowsAdapter.get(r) as ListRow
            for (i in 0 until row.adapter.size()) list.add(row.adapter.get(i) as JSONObject)
        }
    }
}
