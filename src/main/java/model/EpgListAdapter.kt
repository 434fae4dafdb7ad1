/*
 * Turns one channel's programme array from EpgStore into focusable text rows that show start time
 * and title.
 */
package model

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.splash.EpgFragment
import org.json.JSONArray
import store.EpgStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The programme list of one channel, from the EPG store. */
class EpgListAdapter(private val context: Context, chId: String, val fragment: EpgFragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read once at construction; a channel with no entry gives an empty list, and later EPG
     * changes need a new adapter.
     */
    private val programmes: JSONArray = EpgStore.getInstance().epgData.optJSONArray(chId) ?: JSONArray()

    /**
     * An anonymous holder, since RecyclerView.ViewHolder is abstract.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(context).apply { isFocusable = true; textSize = 18f }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val programme = programmes.getJSONObject(position)
        // Local time of day; for example, a programme at 20:30 titled "News" shows "20:30  News",
        // and a missing start shows the epoch's local time.
        val start = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(programme.optLong("startUtcMs")))
        (holder.itemView as TextView).text = "$start  ${programme.optString("title")}"
    }

    override fun getItemCount() = programmes.length()
}
