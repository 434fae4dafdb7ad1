package app.sbox.leanback.catchontv.model

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.splash.FilterDialog
import org.json.JSONObject

/**
 * The channel groups with their shown/hidden state in [mGroupFilterMap] (lowercased names); with
 * [showChannels] it lists channel names, which only show.
 */
class GroupFilterAdapter(
    val mGroups: ArrayList<Any>,
    val mGroupFilterMap: JSONObject,
    val showChannels: Boolean,
    val filterDialog: FilterDialog?
) : RecyclerView.Adapter<GroupViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = TextView(parent.context).apply {
            isFocusable = true
            textSize = 18f
            setPadding(24, 12, 24, 12)
            setTextColor(Color.WHITE)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return GroupViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.updateGroup(mGroups[position] as String, false, showChannels)
    }

    override fun getItemCount() = mGroups.size
}
