package app.sbox.leanback.catchontv.model

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.netgo.R
import java.util.Locale

/** One group of the filter: its name and state; a click toggles it. */
class GroupViewHolder(val view: TextView, private val adapter: GroupFilterAdapter) : RecyclerView.ViewHolder(view) {
    init {
        view.setOnClickListener {
            if (!adapter.showChannels) {
                val key = view.tag as String
                adapter.mGroupFilterMap.put(key, !adapter.mGroupFilterMap.optBoolean(key, true))
                updateGroup(adapter.mGroups[bindingAdapterPosition] as String, true, false)
                adapter.filterDialog?.showGroup(adapter.mGroups[bindingAdapterPosition] as String)
            }
        }
    }

    fun updateGroup(name: String, focused: Boolean, showChannels: Boolean) {
        if (showChannels) {
            view.text = name
            return
        }
        val key = name.lowercase(Locale.getDefault())
        view.tag = key
        val shown = adapter.mGroupFilterMap.optBoolean(key, true)
        val state = view.context.getString(if (shown) R.string.group_shown else R.string.group_hidden)
        view.text = "$name  ($state)"
        view.setBackgroundColor(if (shown) Color.rgb(0x1E, 0x6B, 0x3A) else Color.rgb(0x5A, 0x5A, 0x5A))
    }
}
