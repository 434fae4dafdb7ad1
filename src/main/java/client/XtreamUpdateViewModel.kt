/*
 * Base view model for one provider catalogue, identified by its key and kind. It derives where the
 * index and category files live below the files dir and a cache key. It launches the subclass's
 * update on viewModelScope with the IO dispatcher. search filters whatever list the subclass
 * exposes as catalogue.
 */
package client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.sbox.leanback.catchontv.SboxApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/**
 * A provider built from an xtreamInfo entry ("key", "bu", "user", "pass"); [load] runs its
 * catalogue update off the main thread. [kind] names its files ("xtMovie", "xtSeries").
 */
abstract class XtreamUpdateViewModel(info: JSONObject, private val kind: String) : ViewModel() {
    val xtKey: String = info.optString("key")
    val bu: String = info.optString("bu")
    val user: String = info.optString("user")
    val pass: String = info.optString("pass")
    var job: Job? = null

    /**
     * An empty key puts the files straight in the files dir; for example, key "adult" with kind
     * "xtMovie" gives "adult/xtMovie.json" and, for category 12, "adult/xtMovie_12.json".
     */
    private val folder: String get() = if (xtKey.isEmpty()) "" else "$xtKey/"

    /** The index of category folders that the update writes, below the files dir. */
    val indexFile: String get() = "$folder$kind.json"

    /** The file of one category's items, below the files dir. */
    fun categoryFile(id: String) = "$folder${kind}_$id.json"
    /**
     * The keys "movie" and "series" give the bare kind; any other key is appended, so "xtMovie"
     * with "adult" gives "xtMovieadult".
     */
    val cacheKey: String get() = kind + if (xtKey == "movie" || xtKey == "series") "" else xtKey

    /** The items that search looks through. */
    protected abstract val catalogue: List<JSONObject>

    /** Makes a new update state and the update that writes [cFile]. */
    protected abstract fun update(cFile: File): suspend () -> Unit

    /**
     * The subclass's update is built here on the caller's thread, so its new state is in place
     * before the work starts; job holds the latest launch.
     */
    fun load() {
        val cFile = File(SboxApplication.appContext().filesDir, indexFile)
        val update = update(cFile)
        // viewModelScope cancels the job when the view model is cleared.
        job = viewModelScope.launch(Dispatchers.IO) { update() }
    }

    /** The items whose name contains [query], ignoring case. */
    fun search(query: String) = ArrayList(catalogue.filter { it.optString("name").contains(query, true) })
}
