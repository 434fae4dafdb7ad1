/*
 * Loads programme guides per channel. Callers put channel ids on the loader's queue, and execute
 * takes them one at a time, asks the native layer for each channel's EPG, and stores the result in
 * epgData and in a file. It then notifies ContentStore's listeners on the main thread.
 * EpgViewModel is an inner class so that load writes into its owning store's epgData.
 */
package store

import androidx.lifecycle.ViewModel
import app.sbox.leanback.catchontv.SboxApplication
import com.sbox.leanback.utils.SboxNative
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import repository.ChannelStore
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

/**
 * The EPG: programmes by channel id in [epgData], and the loader [epg] that fetches the channels
 * queued on it.
 */
class EpgStore {
    /** Takes queued channel ids, fetches each channel's EPG by its epgId and tells the listeners. */
    inner class EpgViewModel : ViewModel() {
        var job: Job? = null
        val queue = LinkedBlockingQueue<String>()

        suspend fun execute() {
            while (coroutineContext.isActive) {
                // The 200 ms timeout keeps the loop checking cancellation instead of blocking
                // forever on an empty queue.
                val chId = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                load(chId)
            }
        }

        suspend fun load(chId: String) {
            val epgId = ChannelStore.getInstance().channels.optJSONObject(chId)?.optString("epgId") ?: ""
            // A channel missing from ChannelStore or without an epgId ends here, and no listener
            // is told.
            if (epgId.isEmpty()) return
            val request = JSONObject().put("function", "omni.getEpg").put("epgId", epgId)
                .put("epgUB", ServerConfig.getInstance().epgUrlBase)
            val programmes = try {
                JSONArray(SboxNative.getInstance().sboxJniCall(request.toString()))
            } catch (e: Exception) {
                // A failed native call, or a reply that is not a JSON array, drops the channel
                // without requeueing it.
                return
            }
            // Writers lock on epgData because JSONObject is not synchronized; a reload replaces
            // the channel's earlier programmes.
            synchronized(epgData) { epgData.put(chId, programmes) }
            // File errors are swallowed, so the in-memory data still counts and the listeners
            // still run.
            try {
                val dir = File(SboxApplication.appContext().filesDir, "epg")
                dir.mkdirs()
                File(dir, "$chId.json").writeText(programmes.toString())
            } catch (e: Exception) {
            }
            // Listeners run after epgData is updated, so they can read the new programmes at once.
            withContext(Dispatchers.Main) {
                for (listener in ContentStore.getInstance().listeners) listener.onEpgReady()
            }
        }
    }

    val epgData = JSONObject()
    val epg = EpgViewModel()

    companion object {
        @JvmStatic
        fun getInstance(): EpgStore = SboxApplication.single { EpgStore() }
    }
}
