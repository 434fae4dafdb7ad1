/*
 * Derives the background jobs' server settings from ContentStore: URL bases from appInfo's
 * hostData, and the network job's switches plus Goblin.enabled from the app data's network entry.
 */
package store

import app.sbox.leanback.catchontv.SboxApplication
import goblin.Goblin

/**
 * The server settings the background jobs use, taken from the host data of the host check and
 * the app data's "network" entry.
 */
class ServerConfig {
    var dataUrlBase = ""
    var epgUrlBase = ""
    private var loaded = false

    /** Fails while there is no host data or no app data. */
    fun refresh(force: Boolean): Boolean {
        // After one success, later calls return true without rereading unless force is set; a
        // failed call leaves loaded false, so the next call tries again.
        if (loaded && !force) return true
        val store = ContentStore.getInstance()
        val hostData = store.appInfo().optJSONObject("hostData") ?: return false
        if (store.info.length() == 0) return false
        dataUrlBase = hostData.optString("dataUB")
        epgUrlBase = hostData.optString("epgUB")
        val network = store.info.optJSONObject("network")
        // A missing network entry turns the network job and Goblin off and clears the host.
        NetworkStore.getInstance().enabled = network?.optBoolean("enabled") ?: false
        NetworkStore.getInstance().host = network?.optString("host") ?: ""
        Goblin.enabled = network?.optBoolean("goblin") ?: false
        loaded = true
        return true
    }

    companion object {
        @JvmStatic
        fun getInstance(): ServerConfig = SboxApplication.single { ServerConfig() }
    }
}
