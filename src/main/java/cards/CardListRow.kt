package cards

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import org.json.JSONObject

/** A row of cards with the JSON it was made from. */
class CardListRow(header: HeaderItem, adapter: ObjectAdapter, val data: JSONObject?) : ListRow(header, adapter)
