/*
 * A list row presenter that labels each row's grid with its header name as the content
 * description.
 */
package rows

import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowPresenter

/** Presents CardListRows; each row's grid is described by its header's name. */
class CardListRowPresenter : ListRowPresenter() {
    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
        // The cast expects a CardListRow, so a plain ListRow throws; a row without a header leaves
        // the description null.
        super.onBindRowViewHolder(holder, item)
        (holder as ViewHolder).gridView.contentDescription = (item as cards.CardListRow).headerItem?.name
    }
}
