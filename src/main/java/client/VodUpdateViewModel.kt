package client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.sbox.leanback.catchontv.SboxApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref

/**
 * A movie provider built from an xtreamInfo entry ("key", "bu", "user", "pass"); [load] runs the
 * catalogue update off the main thread.
 */
open class VodUpdateViewModel(info: JSONObject) : ViewModel() {
    class UpdateState {
        @Volatile
        var done = false
    }

    val xtKey: String = info.optString("key")
    val bu: String = info.optString("bu")
    val user: String = info.optString("user")
    val pass: String = info.optString("pass")
    val vodList: MutableList<JSONObject> = CopyOnWriteArrayList()
    val movieList: MutableList<JSONObject> = CopyOnWriteArrayList()
    var job: Job? = null
    var state = UpdateState()

    /** The index of category folders that the update writes, below the files dir. */
    val indexFile: String get() = (if (xtKey.isEmpty()) "" else "$xtKey/") + "xtMovie.json"
    val cacheKey: String get() = "xtMovie" + if (xtKey == "movie" || xtKey == "series") "" else xtKey

    fun load() {
        val cFile = Ref.ObjectRef<File>()
        cFile.element = File(SboxApplication.appContext().filesDir, indexFile)
        state = UpdateState()
        job = viewModelScope.launch(Dispatchers.IO) {
            VodXtreamUpdateJob(this@VodUpdateViewModel, SboxApplication.appContext(), cFile, state).run()
        }
    }

    /** The movies whose name contains [query], ignoring case. */
    fun search(query: String) = ArrayList(movieList.filter { it.optString("name").contains(query, true) })
}
