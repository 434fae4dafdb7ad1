/*
 * The movie version of the update model, also the base of AdultUpdateViewModel; it holds two lists
 * and gives VodXtreamUpdateJob a fresh state for each update.
 */
package client

import app.sbox.leanback.catchontv.SboxApplication
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** A movie provider; [load] runs VodXtreamUpdateJob. */
open class VodUpdateViewModel(info: JSONObject) : XtreamUpdateViewModel(info, "xtMovie") {
    class UpdateState {
        @Volatile
        var done = false
    }

    /**
     * Search reads only movieList, through catalogue; vodList is kept apart from it.
     */
    val vodList: MutableList<JSONObject> = CopyOnWriteArrayList()
    val movieList: MutableList<JSONObject> = CopyOnWriteArrayList()
    var state = UpdateState()
    override val catalogue get() = movieList

    override fun update(cFile: File): suspend () -> Unit {
        // Each update gets a new state, so done from an earlier run is not seen by this one.
        state = UpdateState()
        val job = VodXtreamUpdateJob(this, SboxApplication.appContext(), cFile, state)
        return { job.run() }
    }
}
