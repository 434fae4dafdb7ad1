/*
 * Wraps one webcast source's search, picked by index, as a suspend block that async can run on any
 * dispatcher.
 */
package app.splash

import app.sbox.leanback.catchontv.webcast.WebcastItem
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class WebcastSearchTask(private val webCasts: ArrayList<WebcastItem>, private val index: Int, private val query: String): suspend (CoroutineScope) -> ArrayList<JSONObject> {
    override suspend fun invoke(scope: CoroutineScope): ArrayList<JSONObject> {
        return webCasts[index].search(query)
    }
}
