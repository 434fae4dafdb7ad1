package app.splash

import androidx.leanback.widget.ArrayObjectAdapter
import cards.CardListRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * Shows a loading card, runs the Xtream search on the IO dispatcher, then inserts its results at
 * the row's start.
 */
class SearchXtreamJob(private val row: CardListRow, private val query: String): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception, including an adapter that isn't an ArrayObjectAdapter, ends the job with
        // nothing added and the loading card taken away.
        val loadingObx = JSONObject()
        try {
            val tvrRow = row.adapter as ArrayObjectAdapter
            loadingObx.put("type", "loading")
            loadingObx.put("isShow", true)
            tvrRow.add(tvrRow.size(), loadingObx)
            val task = scope.async(Dispatchers.IO, block = XtreamSearchTask(row, query))
            val streams = task.await()
            var isLoading = false
            try {
                isLoading = loadingObx.getBoolean("isShow")
            } catch (e: Exception) {
            }
            if (isLoading) {
                loadingObx.put("isShow", false)
                tvrRow.remove(loadingObx)
            }
            tvrRow.addAll(0, streams)
        } catch (e: Exception) {
            (row.adapter as? ArrayObjectAdapter)?.remove(loadingObx)
        }
    }
}
