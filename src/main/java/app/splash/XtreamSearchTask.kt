package app.splash

import app.sbox.leanback.catchontv.client.SeriesXtreamClient
import app.sbox.leanback.catchontv.client.VodXtreamClient
import app.sbox.leanback.catchontv.data.ContentsManager
import app.sbox.leanback.catchontv.rows.CardListRow
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Picks the client by the row's xtKey and searches VOD or series by type. Any other type returns
 * an empty list.
 */
class XtreamSearchTask(private val row: CardListRow, private val query: String): suspend (CoroutineScope) -> ArrayList<JSONObject> {

    override suspend fun invoke(scope: CoroutineScope): ArrayList<JSONObject> {
        val data = row.data!!
        // A missing xtKey or type throws here, outside the try, so the awaiting job gets the
        // exception.
        val xtKey = data.getString("xtKey")
        val type = data.getString("type")
        var streams = ArrayList<JSONObject>()
        try {
            if (type.equals("xtreamVod", ignoreCase = true)) {
                streams = (ContentsManager.getInstance().xtreamClients[xtKey] as VodXtreamClient).search(query)
            } else if (type.equals("xtreamSeries", ignoreCase = true)) {
                streams = (ContentsManager.getInstance().xtreamClients[xtKey] as SeriesXtreamClient).search(query)
            }
        } catch (e: Exception) {
            streams = ArrayList()
        }
        return streams
    }
}
