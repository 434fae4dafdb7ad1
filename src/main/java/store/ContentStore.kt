/*
 * Holds the app's shared content state as a process singleton: host, operator config and app data
 * as JSON, registered providers, listeners, and flags read by the background jobs. Settings,
 * state, favourites and recent keywords live as JSON files in the files dir. getInstance builds
 * the store and loads those files once, and callers change fields and then call save to write
 * settings, state and favourites back. SyncViewModel loops over the store to reload providers,
 * while other stores read p2Interval and the listeners from here.
 */
package store

import androidx.lifecycle.ViewModel
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.webcast.WebcastItem
import client.XtreamUpdateViewModel
import com.sbox.leanback.utils.SboxNative
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext

/**
 * The app's content: the host and its operator config, the app data, the providers, and what
 * survives a restart (settings, state, favourites, recent keywords) in the files dir.
 */
class ContentStore {
    interface Listener {
        fun onEpgReady()
    }

    /** Reloads the providers every [interval] ms while autoUpdate is on. */
    class SyncViewModel : ViewModel() {
        var job: Job? = null
        /**
         * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
         */
        var interval = 6 * 60 * 60 * 1000L

        suspend fun execute() {
            val store = getInstance()
            // autoUpdate is checked only between waits, so turning it off ends the loop after the
            // current delay; if it is false at start the loop never runs.
            while (coroutineContext.isActive && store.autoUpdate) {
                delay(interval)
                // The first reload comes one full interval after start, and providers that are not
                // XtreamUpdateViewModel are skipped.
                for (provider in store.providers.values) (provider as? XtreamUpdateViewModel)?.load()
            }
        }
    }

    var host = ""
    val xtreamInfos = JSONObject()
    var info = JSONObject()
    /**
     * config is the same object as info, so assigning a new info changes what config returns.
     */
    val config: JSONObject get() = info
    var essentialGroups = JSONObject()
    val essentialMap = JSONObject()
    val providers = HashMap<String, Any>()
    var groupFilterMap = JSONObject()
    var recentKeywords = JSONArray()
    /**
     * Copy-on-write lets listeners be added or removed while EpgStore iterates over them.
     */
    val listeners: MutableList<Listener> = CopyOnWriteArrayList()
    var dataReady = false
    var cotPc = ""
    var autoUpdate = true
    var sec5Test = false
    var p2On = false
    var p2Interval = 30000L
    var expiry = 0L
    var operatorNoti = ""
    val sync = SyncViewModel()
    private var settings = JSONObject()
    private var state = JSONObject()
    private var favorites = JSONArray()
    private val appInfo = JSONObject()

    /**
     * Built fresh on each read from info's webcasts array; an absent array gives an empty list,
     * and editing the result leaves info unchanged.
     */
    val webCasts: ArrayList<WebcastItem>
        get() {
            val list = ArrayList<WebcastItem>()
            val sources = info.optJSONArray("webcasts") ?: JSONArray()
            for (i in 0 until sources.length()) list.add(WebcastItem(sources.getJSONObject(i)))
            return list
        }

    fun settings() = settings
    fun state() = state
    fun appInfo() = appInfo

    /** Whether the input is a well-formed activation code: 8 to 20 letters or digits. */
    fun handleInputCode(code: String) = code.matches(Regex("[A-Za-z0-9]{8,20}"))

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Whether an item goes into a provider's list: it needs a name to be shown and found. */
    fun matches(item: JSONObject) = item.optString("name").isNotBlank()

    /** Asks the native layer for the contents behind an omniiptv:// url. */
    fun fetchStream(url: String): JSONObject =
        JSONObject(SboxNative.getInstance().sboxJniCall(JSONObject().put("function", "omni.fetchStream").put("url", url).toString()))

    /**
     * Compares by itemKey, so a different object with the same type, xtKey and id counts as the
     * same favourite.
     */
    fun isFavorite(item: JSONObject) = (0 until favorites.length()).any { itemKey(favorites.getJSONObject(it)) == itemKey(item) }

    fun addFavorite(item: JSONObject) {
        // Stores a copy made through toString, so later edits to the caller's object leave the
        // favourite unchanged; every call saves, even when nothing was added.
        if (!isFavorite(item)) favorites.put(JSONObject(item.toString()))
        save()
    }

    fun removeFavorite(item: JSONObject) {
        // Walks from the end so that removing index i does not shift entries not yet checked, and
        // removes every entry with the same key.
        for (i in favorites.length() - 1 downTo 0)
            if (itemKey(favorites.getJSONObject(i)) == itemKey(item)) favorites.remove(i)
        save()
    }

    private fun file(name: String) = File(SboxApplication.appContext().filesDir, name)

    /**
     * Copies autoUpdate into settings before writing; recentKeywords is read by load but not
     * written here, and file errors reach the caller.
     */
    fun save() {
        settings.put("autoUpdate", autoUpdate)
        file("settings.json").writeText(settings.toString())
        file("state.json").writeText(state.toString())
        file("favorites.json").writeText(favorites.toString())
    }

    fun load() {
        // A missing or unparsable file falls back to an empty object or array, and autoUpdate
        // defaults to true when settings lack it.
        settings = read("settings.json") { JSONObject(it) } ?: JSONObject()
        state = read("state.json") { JSONObject(it) } ?: JSONObject()
        favorites = read("favorites.json") { JSONArray(it) } ?: JSONArray()
        recentKeywords = read("recentKeywords.dat") { JSONArray(it) } ?: JSONArray()
        groupFilterMap = settings.optJSONObject("chGroupFilterMap") ?: JSONObject()
        autoUpdate = settings.optBoolean("autoUpdate", true)
    }

    /**
     * Any failure, in reading or in parsing, gives null, so load never throws on a bad file.
     */
    private fun <T> read(name: String, parse: (String) -> T): T? =
        try { parse(file(name).readText()) } catch (e: Exception) { null }

    companion object {
        /** An item's identity across screens: its type, provider and id. */
        internal fun itemKey(item: JSONObject) = item.optString("type") + "/" + item.optString("xtKey") + "/" + item.optString("id")

        @JvmStatic
        fun getInstance(): ContentStore = SboxApplication.single { ContentStore().apply { load() } }
    }
}
