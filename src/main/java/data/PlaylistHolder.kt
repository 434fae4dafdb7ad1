/*
 * Keeps one shared playback list of JSON items with a position, the current item and the adapter
 * it came from, and moves through the list by steps.
 */
package data

import androidx.leanback.widget.ArrayObjectAdapter
import app.sbox.leanback.catchontv.SboxApplication
import org.json.JSONArray
import org.json.JSONObject

/** What the player plays: a list, the position in it, and the row it came from. */
class PlaylistHolder {
    var playlist = JSONArray()
    var position = 0
    var current: JSONObject? = null
    var adapter: ArrayObjectAdapter? = null

    /**
     * current and adapter keep their values; only the list and the position are reset.
     */
    fun clear() {
        playlist = JSONArray()
        position = 0
    }

    fun addContents(contents: JSONObject) {
        // Appends without moving position or current.
        playlist.put(contents)
    }

    /** Moves by [step] within the list; false at either end. */
    fun move(step: Int): Boolean {
        // The target must be a valid index; for example, with three items at position 2, a step of
        // 1 gives 3 and returns false with nothing changed.
        if (position + step !in 0 until playlist.length()) return false
        position += step
        current = playlist.getJSONObject(position)
        return true
    }

    companion object {
        @JvmStatic
        fun getInstance(): PlaylistHolder = SboxApplication.single { PlaylistHolder() }
    }
}
