/*
 * Searches each webcast source for a query and fills the fragment's webcast row while a loading
 * card is shown. Each source's search runs on the IO dispatcher through a WebcastSearchTask and is
 * awaited before the next one starts, so results keep source order.
 */
package app.splash

import store.ContentStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject

class SearchWebcastJob(private val fragment: KeywordSearchFragment, private val query: String): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val loadingCard = JSONObject()
        try {
            // placeholder card, removed once the first results arrive or the search fails
            loadingCard.put("type", "loading")
            loadingCard.put("isShow", true)
            fragment.webcastRow!!.add(fragment.webcastRow!!.size(), loadingCard)
            val webCasts = ContentStore.getInstance().webCasts
            // sources are searched one after another, results appended as they come
            for (idx in webCasts.indices) {
                val task = scope.async(Dispatchers.IO, block = WebcastSearchTask(webCasts, idx, query))
                val results = task.await()
                // The isShow flag makes the removal happen once: the first source sets it to
                // false, and later sources skip the remove.
                var isLoading = false
                try {
                    isLoading = loadingCard.getBoolean("isShow")
                } catch (e: Exception) {
                }
                if (isLoading) {
                    loadingCard.put("isShow", false)
                    fragment.webcastRow!!.remove(loadingCard)
                }
                fragment.webcastRow!!.addAll(fragment.webcastRow!!.size(), results)
            }
        } catch (e: Exception) {
            // A failure, such as a null row or a source whose search throws, stops the remaining
            // sources, and results already added stay in the row.
            fragment.webcastRow?.remove(loadingCard)
        }
    }
}
