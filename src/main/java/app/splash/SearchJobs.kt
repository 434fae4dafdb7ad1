/*
 * Short entry points that each build one search job and run it with the calling coroutine scope.
 */
package app.splash

import cards.CardListRow
import kotlinx.coroutines.CoroutineScope

/** The search screen's row searches, each run in the caller's coroutine. */
internal suspend fun CoroutineScope.searchLiveTv(query: String, fragment: KeywordSearchFragment) =
    SearchLiveJob(query, fragment).invoke(this)

/**
 * Takes the fragment before the query, the reverse of searchLiveTv.
 */
internal suspend fun CoroutineScope.searchWebcast(fragment: KeywordSearchFragment, query: String) =
    SearchWebcastJob(fragment, query).invoke(this)

/**
 * Searches within one existing row, which carries its JSON.
 */
internal suspend fun CoroutineScope.searchMenuRow(row: CardListRow, query: String) =
    SearchXtreamJob(row, query).invoke(this)
