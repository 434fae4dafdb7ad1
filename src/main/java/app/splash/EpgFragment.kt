/*
 * Builds a titled vertical list for a channel's programmes in code and starts it hidden; callers
 * fill gridView() and show mEpgView when there is something to list.
 */
package app.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.widget.VerticalGridView
import app.sbox.leanback.netgo.R

/** A live channel's programme list; [mEpgView] is hidden while the channel has none. */
class EpgFragment : Fragment() {
    /**
     * The same view as the returned root, exposed so callers can toggle its visibility.
     */
    lateinit var mEpgView: View
    private lateinit var grid: VerticalGridView

    /**
     * Usable only after onCreateView; before that the lateinit grid throws.
     */
    fun gridView() = grid

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(requireContext()).apply { setText(R.string.epg); textSize = 20f })
        grid = VerticalGridView(requireContext())
        root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mEpgView = root
        // Starts GONE, so it takes no space until a caller makes it visible.
        root.visibility = View.GONE
        return root
    }
}
