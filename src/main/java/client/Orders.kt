/*
 * Comparators that sort JSON items by a whole-number field and then by name, with one shared
 * instance per class for seasons and episodes.
 */
package client

import org.json.JSONObject

/** Orders JSON items by an int field, then by name. */
open class NumberOrder(private val key: String) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // optInt gives 0 for a missing or non-numeric field, so such items sort as number 0.
        val byNumber = a.optInt(key).compareTo(b.optInt(key))
        // Ties fall back to a case-sensitive name order; for example, two items with num 2 named
        // "b" and "A" sort with "A" first.
        return if (byNumber != 0) byNumber else a.optString("name").compareTo(b.optString("name"))
    }
}

/** Seasons of a series by season number. */
class SeasonOrder : NumberOrder("num") {
    /**
     * One shared comparator; it holds no state beyond its key.
     */
    companion object {
        @JvmField
        val INSTANCE = SeasonOrder()
    }
}

/** Episodes of a season by episode number. */
class SeasonListOrder : NumberOrder("num") {
    /**
     * Uses the same key "num" as SeasonOrder, so both give the same order.
     */
    companion object {
        @JvmField
        val INSTANCE = SeasonListOrder()
    }
}

/** Seasons fetched for an omniiptv:// item by their "season" number. */
class ListOrder : NumberOrder("season") {
    companion object {
        @JvmField
        val INSTANCE = ListOrder()
    }
}

/** Episodes fetched for an omniiptv:// item by their "episode" number. */
class EpisodeOrder : NumberOrder("episode") {
    companion object {
        @JvmField
        val INSTANCE = EpisodeOrder()
    }
}
