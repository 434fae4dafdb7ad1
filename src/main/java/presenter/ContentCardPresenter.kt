/*
 * Presents mixed JSON items in one row and picks a card size from each item's type. Every view
 * holder comes from the banner presenter, which makes plain ImageCardViews, so any card helper can
 * redraw it at its own size. The fragment matters only for events shown inside a grid.
 */
package presenter

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.Presenter
import app.sbox.leanback.catchontv.ui.SubRowBrowseFragment
import com.sbox.leanback.cards.presenters.SboxBannerCardPresenter
import com.sbox.leanback.cards.presenters.SboxEventBCardPresenter
import com.sbox.leanback.cards.presenters.SboxEventBSubCardPresenter
import com.sbox.leanback.cards.presenters.SboxIconCardPresenter
import com.sbox.leanback.cards.presenters.SboxPosterCardPresenter
import org.json.JSONObject

/** The card presenter of a row: draws each item with the Sbox presenter of its type. */
class ContentCardPresenter(private val context: Context, private val fragment: Fragment?) : Presenter() {
    /**
     * Used only to create views; binding goes through the per-type helpers.
     */
    private val banner = SboxBannerCardPresenter()

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder = banner.onCreateViewHolder(parent)

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val json = item as JSONObject
        val card = viewHolder.view as BaseCardView
        // Types are lowercased first; for example, "CocoaEvt" in a ContentGridFragment gets the
        // 280 by 158 event card, and elsewhere the 400 by 225 one.
        when (json.optString("type").lowercase()) {
            "action", "keyword" -> SboxIconCardPresenter.updateCardView(context, json, card)
            "event", "cocoaevt" ->
                if (fragment is SubRowBrowseFragment.ContentGridFragment) SboxEventBSubCardPresenter.updateCardView(context, json, card)
                else SboxEventBCardPresenter.updateCardView(context, json, card)
            "xtmovie", "xtseries", "xtepisode" -> SboxPosterCardPresenter.updateCard(context, json, card)
            else -> SboxBannerCardPresenter.updateCardView(context, json, card)
        }
    }

    /**
     * Nothing to release; the next bind redraws the card.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    }
}
