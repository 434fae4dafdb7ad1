/*
 * Runs one Xtream search for a card row: a loading card is appended to the row's adapter, an
 * XtreamSearchTask runs on the IO dispatcher and is awaited, then the loading card is dropped and
 * the results go in at the front of the row.
 */
package app.splash

import androidx.leanback.widget.ArrayObjectAdapter
import cards.CardListRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject

class SearchXtreamJob(private val row: CardListRow, private val query: String): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception, including an adapter that isn't an ArrayObjectAdapter, ends the job with
        // nothing added and the loading card taken away.
        val loadingCard = JSONObject()
        try {
            val rowAdapter = row.adapter as ArrayObjectAdapter
            loadingCard.put("type", "loading")
            loadingCard.put("isShow", true)
            rowAdapter.add(rowAdapter.size(), loadingCard)
            val task = scope.async(Dispatchers.IO, block = XtreamSearchTask(row, query))
            val streams = task.await()
            var isLoading = false
            try {
                isLoading = loadingCard.getBoolean("isShow")
            } catch (e: Exception) {
            }
            if (isLoading) {
                loadingCard.put("isShow", false)
                rowAdapter.remove(loadingCard)
            }
            // Results go to position 0, ahead of any cards the row already held, in the order the
            // task returned them.
            rowAdapter.addAll(0, streams)
        } catch (e: Exception) {
            (row.adapter as? ArrayObjectAdapter)?.remove(loadingCard)
        }
    }
}
