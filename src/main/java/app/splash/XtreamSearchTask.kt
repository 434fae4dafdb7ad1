/*
 * Looks up the Xtream provider named by the row's data and runs its VOD or series search.
 */
package app.splash

import cards.CardListRow
import client.SeriesUpdateViewModel
import client.VodUpdateViewModel
import store.ContentStore
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class XtreamSearchTask(private val row: CardListRow, private val query: String): suspend (CoroutineScope) -> ArrayList<JSONObject> {

    override suspend fun invoke(scope: CoroutineScope): ArrayList<JSONObject> {
        val data = row.data!!
        // These reads are outside the try, so null data or a missing xtKey or type throws to the
        // caller.
        val xtKey = data.getString("xtKey")
        val type = data.getString("type")
        var streams = ArrayList<JSONObject>()
        try {
            if (type.equals("xtreamVod", ignoreCase = true)) {
                streams = (ContentStore.getInstance().providers[xtKey] as VodUpdateViewModel).search(query)
            } else if (type.equals("xtreamSeries", ignoreCase = true)) {
                streams = (ContentStore.getInstance().providers[xtKey] as SeriesUpdateViewModel).search(query)
            }
        } catch (e: Exception) {
            streams = ArrayList()
        }
        return streams
    }
}
