/*
 * Presents AppCache's channel list as a JSON object keyed by channel id, through one shared
 * instance.
 */
package repository

import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.data.AppCache
import org.json.JSONObject

/** The channels of [AppCache] keyed by id. */
class ChannelStore {
    val channels: JSONObject
        get() {
            // Rebuilt on every access, so it always reflects AppCache but costs a pass over all
            // channels; a later channel with a repeated id replaces the earlier one.
            val byId = JSONObject()
            for (channel in AppCache.instance().channels) byId.put(channel.optString("id"), channel)
            return byId
        }

    companion object {
        @JvmStatic
        fun getInstance(): ChannelStore = SboxApplication.single { ChannelStore() }
    }
}
