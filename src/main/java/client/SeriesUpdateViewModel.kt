/*
 * The series version of the update model: it holds the fetched series list that search reads and
 * gives SeriesXtreamUpdateJob a fresh state for each update.
 */
package client

import app.sbox.leanback.catchontv.SboxApplication
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** A series provider; [load] runs SeriesXtreamUpdateJob. */
class SeriesUpdateViewModel(info: JSONObject) : XtreamUpdateViewModel(info, "xtSeries") {
    /**
     * Volatile, so a write from the IO thread the update runs on is seen by other threads.
     */
    class UpdateState {
        @Volatile
        var done = false
    }

    /**
     * A copy-on-write list, so search can iterate while the list is being added to.
     */
    val seriesList: MutableList<JSONObject> = CopyOnWriteArrayList()
    var state = UpdateState()
    override val catalogue get() = seriesList

    override fun update(cFile: File): suspend () -> Unit {
        // Each update gets a new state, so a done flag from an earlier run is not carried over.
        state = UpdateState()
        val job = SeriesXtreamUpdateJob(this, SboxApplication.appContext(), cFile, state)
        return { job.run() }
    }
}
