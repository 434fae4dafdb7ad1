/*
 * Draws leanback image cards from JSON items and provides one presenter per card size. drawCard
 * does the work: it tags the card with its item, takes the first non-empty name, adds a date,
 * alarm or season line by type, and sets a resource image or a flat colour by type. Each presenter
 * creates focusable ImageCardViews and binds them at its own size. Its companion offers the same
 * drawing at that size for callers that hold only a card view.
 */
package com.sbox.leanback.cards.presenters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import app.sbox.leanback.catchontv.manager.AlarmManager
import app.sbox.leanback.netgo.R
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Draws a card from its JSON: the name, the icon resId or a plain placeholder in the colour of its
 * kind (images from URLs are not fetched), and for events the start or the alarm state.
 */
internal fun drawCard(context: Context, item: JSONObject, card: BaseCardView, width: Int, height: Int) {
    // The tag is set before the cast, so even a card that is not an ImageCardView carries its
    // item.
    card.tag = item
    // Other card view types get nothing drawn.
    val view = card as? ImageCardView ?: return
    val type = item.optString("type").lowercase(Locale.ROOT)
    // First non-empty of name, label and title; for example, an item with only "label" "BBC" and
    // "title" "X" shows "BBC".
    val name = listOf("name", "label", "title").map { item.optString(it) }.firstOrNull { it.isNotEmpty() } ?: ""
    // Loading placeholders show the loading string whatever their name.
    view.titleText = if (type == "loading") context.getString(R.string.loading) else name
    view.contentText = when {
        // Events show the alarm text when AlarmManager has an alarm for them, else the start time
        // in local time; a missing startUtcMs gives 0, the epoch.
        type == "event" || type == "cocoaevt" ->
            if (AlarmManager.getInstance().hasAlarm(item)) context.getString(R.string.alarm_on)
            else SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(item.optLong("startUtcMs")))
        // Episodes show their season name, and every other item gets no content text.
        item.optBoolean("isEp") || type == "xtepisode" -> item.optString("seasonName")
        else -> null
    }
    view.setMainImageDimensions(width, height)
    // optInt gives 0 for a missing resId, which selects the colour placeholder.
    val resId = item.optInt("resId")
    view.mainImage = if (resId != 0) context.getDrawable(resId) else ColorDrawable(
        when (type) {
            "xtmovie", "xtseries", "xtepisode" -> Color.rgb(0x1A, 0x3C, 0x6E)
            "live" -> Color.rgb(0x1E, 0x6B, 0x3A)
            "event", "cocoaevt" -> Color.rgb(0x6A, 0x2C, 0x7A)
            "webcast" -> Color.rgb(0x8A, 0x4B, 0x12)
            else -> Color.rgb(0x4A, 0x4A, 0x4A)
        }
    )
}

/** A presenter of ImageCardViews of one size, drawn by [drawCard]. */
abstract class SboxCardPresenter(private val width: Int, private val height: Int) : Presenter() {
    /**
     * Focusable, so D-pad navigation can land on each card.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ImageCardView(parent.context).apply { isFocusable = true; isFocusableInTouchMode = true })

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        drawCard(viewHolder.view.context, item as JSONObject, viewHolder.view as BaseCardView, width, height)
    }

    /**
     * Nothing is released on unbind; the next bind redraws the card.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    }
}

/**
 * Wide 320 by 180 cards; updateCardView draws at that size without an instance.
 */
class SboxBannerCardPresenter : SboxCardPresenter(WIDTH, HEIGHT) {
    companion object {
        const val WIDTH = 320
        const val HEIGHT = 180

        @JvmStatic
        fun updateCardView(context: Context, item: JSONObject, card: BaseCardView) = drawCard(context, item, card, WIDTH, HEIGHT)
    }
}

/**
 * Large 400 by 225 event cards.
 */
class SboxEventBCardPresenter : SboxCardPresenter(WIDTH, HEIGHT) {
    companion object {
        const val WIDTH = 400
        const val HEIGHT = 225

        @JvmStatic
        fun updateCardView(context: Context, item: JSONObject, card: BaseCardView) = drawCard(context, item, card, WIDTH, HEIGHT)
    }
}

/**
 * The smaller 280 by 158 event card.
 */
class SboxEventBSubCardPresenter : SboxCardPresenter(WIDTH, HEIGHT) {
    companion object {
        const val WIDTH = 280
        const val HEIGHT = 158

        @JvmStatic
        fun updateCardView(context: Context, item: JSONObject, card: BaseCardView) = drawCard(context, item, card, WIDTH, HEIGHT)
    }
}

/**
 * Square 160 by 160 cards.
 */
class SboxIconCardPresenter : SboxCardPresenter(SIZE, SIZE) {
    companion object {
        const val SIZE = 160

        @JvmStatic
        fun updateCardView(context: Context, item: JSONObject, card: BaseCardView) = drawCard(context, item, card, SIZE, SIZE)
    }
}

class SboxPosterCardPresenter : SboxCardPresenter(WIDTH, HEIGHT) {
    companion object {
        const val WIDTH = 200
        const val HEIGHT = 300

        /**
         * This helper is named updateCard, not updateCardView like the others.
         */
        @JvmStatic
        fun updateCard(context: Context, item: JSONObject, card: BaseCardView) = drawCard(context, item, card, WIDTH, HEIGHT)
    }
}
