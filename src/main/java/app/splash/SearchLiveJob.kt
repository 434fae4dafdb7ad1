/*
 * Filters the cached live channels by a case-insensitive substring of each label and puts the
 * matches at the head of the fragment's live TV row, in their cached order.
 */
package app.splash

import app.sbox.leanback.catchontv.data.AppCache
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SearchLiveJob(private val query: String, private val fragment: KeywordSearchFragment): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val channels = AppCache.instance().channels
            val streams = ArrayList<JSONObject>()
            for (idx in 0 until channels.size) {
                // A missing, null or unreadable label stays empty, so it matches only an empty
                // query, and an empty query matches every channel.
                var label = ""
                try {
                    if (!channels[idx].isNull("label"))
                        label = channels[idx].getString("label")
                } catch (e: Exception) {
                }
                if (label.contains(query, true))
                    streams.add(channels[idx])
            }
            fragment.liveTvRow!!.addAll(0, streams)
        } catch (e: Exception) {
        }
    }
}
