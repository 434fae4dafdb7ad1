package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.catchontv.SboxApplication
import client.EpisodeOrder
import client.ListOrder
import client.RequestSigner
import client.SeasonListOrder
import client.SeasonOrder
import client.SeriesUpdateViewModel
import com.sbox.leanback.utils.SboxNative
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import cards.CardListRow
import presenter.ContentCardPresenter
import store.ContentCache
import store.ContentStore
import util.JsonHelper
import util.JsonUtils

/**
 * type picks the path, contents is the series item that is cached and attached to every row, url
 * is only read on the second path, and key selects the provider in ContentStore.
 */
class LoadSeriesData(
    private val type: String,
    private val contents: JSONObject,
    private val fragment: ContentsDetailFragment.ContentRowsFragment,
    private val url: String,
    private val key: String
) {

    /**
     * Only the fetches inside async run on Dispatchers.IO. Everything after each await, including
     * the adapter changes, runs in the context of the coroutine that called invoke.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        if (type.equals("xtSeries", ignoreCase = true)) {
            // The series item is put into the cache before any network work starts.
            ContentCache.getInstance().put(contents, true)
            // The non-null assertion throws if no main activity is set, before anything is
            // fetched.
            SboxApplication.mainActivity!!.setLoading(true)
            
            val deferredSeason = scope.async(Dispatchers.IO) {
                // A missing client for key makes this cast throw, and the await below rethrows it.
                val xtSeries = ContentStore.getInstance().providers[key] as SeriesUpdateViewModel
                // The fragment's current content JSON supplies the id for the request, the
                // fallback icon and the series name used in episode labels.
                val tmpContent = fragment.contentJson
                val tmpSeasons = JSONObject()
                
                // An empty id skips the request entirely. The block then returns an empty object,
                // so after await no media info is set and no rows are added.
                val id = JsonHelper.optString(tmpContent, "id", "")!!
                if (id.isNotEmpty()) {
                    val pJSON = JsonUtils.create("function", "xt.getSeriesInfo")
                    pJSON.put("bu", xtSeries.bu)
                    pJSON.put("i", xtSeries.user)
                    pJSON.put("p", xtSeries.pass)
                    pJSON.put("id", id)
                    // The signed reply is expected to be JSON text. If parsing it fails, the outer
                    // catch leaves tmpSeasons empty.
                    val str = RequestSigner.sign(pJSON, "json.toString()", SboxNative.getToken())
                    
                    try {
                        val rsl = JSONObject(str)
                        val info = JsonHelper.optJSONObject(rsl, "info")
                        val mediaInfo = JSONObject()
                        // One scratch string is reused for every field read below.
                        var `val`: String
                        // Each present field is trimmed and copied under the app's key: cast
                        // becomes actor and genre becomes genres. Empty values are left out.
                        if (info != null && info.length() > 0) {
                            `val` = JsonHelper.optString(info, "plot", "")!!
                            if (`val`.isNotEmpty()) mediaInfo.put("plot", `val`.trim())
                            
                            `val` = JsonHelper.optString(info, "director", "")!!
                            if (`val`.isNotEmpty()) mediaInfo.put("director", `val`.trim())
                            
                            `val` = JsonHelper.optString(info, "cast", "")!!
                            if (`val`.isNotEmpty()) mediaInfo.put("actor", `val`.trim())
                            
                            `val` = JsonHelper.optString(info, "genre", "")!!
                            if (`val`.isNotEmpty()) mediaInfo.put("genres", `val`.trim())
                            
                            `val` = JsonHelper.optString(info, "releaseDate", "")!!
                            if (`val`.isNotEmpty()) {
                                try {
                                    // The year is the first dash-separated part, so "2019-05-01"
                                    // gives 2019. A value that is not a number is ignored.
                                    mediaInfo.put("year", Integer.parseInt(`val`.split("-")[0]))
                                } catch (e: Exception) {
                                }
                            }
                            
                            try {
                                // isNull is true for both a missing key and a JSON null, so
                                // neither case reaches getString.
                                `val` = if (info.isNull("youtube_trailer")) "" else info.getString("youtube_trailer")
                                if (`val`.isNotEmpty()) mediaInfo.put("trailer", `val`.trim())
                            } catch (e: Exception) {
                            }
                            
                            // A missing run time defaults to "0", which the positive check below
                            // then drops.
                            `val` = if (info.isNull("episode_run_time")) "0" else info.getString("episode_run_time")
                            // A run time that is not a plain integer, such as "" or "45 min", is
                            // skipped without failing the series.
                            try {
                                val dura = Integer.parseInt(`val`)
                                // Only positive run times are stored, so 0 and negative values add
                                // no duration.
                                if (dura > 0) mediaInfo.put("duration", dura)
                            } catch (e: Exception) {
                            }
                        }
                        
                        // mediaInfo is attached only when at least one field was found, so the
                        // detail view is refreshed only then.
                        if (mediaInfo.length() > 0) tmpSeasons.put("mediaInfo", mediaInfo)
                        
                        // Season folders keyed by season number
                        val tmpSeasons2 = JSONObject()
                        // A reply without a "seasons" array still lets episodes build their own
                        // folders further down.
                        var seasonsArray: JSONArray? = null
                        try {
                            seasonsArray = if (rsl.isNull("seasons")) null else rsl.getJSONArray("seasons")
                        } catch (e: Exception) {
                        }
                        
                        if (seasonsArray != null) {
                            // Each season is parsed inside its own try, so one bad entry drops
                            // only that season.
                            for (s in 0 until seasonsArray.length()) {
                                try {
                                    val sea = seasonsArray.getJSONObject(s)
                                    // Each season gets its own copy of the series info through a
                                    // string round trip. The year and duration set below therefore
                                    // never change the series info or other seasons.
                                    val sInfo = JSONObject(mediaInfo.toString())
                                    val season = JSONObject()
                                    season.put("type", "xtFolder")
                                    season.put("name", sea.getString("name"))
                                    season.put("mediaInfo", sInfo)
                                    
                                    `val` = if (sea.isNull("cover_tmdb")) "" else sea.getString("cover_tmdb")
                                    // The season cover is used only when it is non-empty and
                                    // starts with "http" in any case. Otherwise the series icon is
                                    // used.
                                    if (!(`val`.isNotEmpty() && `val`.startsWith("http", ignoreCase = true))) {
                                        `val` = if (tmpContent.isNull("icon")) "" else tmpContent.getString("icon")
                                    }
                                    if (`val`.isNotEmpty()) {
                                        // Known poster size segments are rewritten, so
                                        // ".../w154/a.jpg" becomes ".../w500/a.jpg".
                                        season.put("icon", `val`.replace("/w600_and_h900_bestv2/", "/w500/").replace("/w154/", "/w500/"))
                                    }
                                    
                                    `val` = if (sea.isNull("releaseDate")) "" else sea.getString("releaseDate")
                                    if (`val`.isNotEmpty()) {
                                        try {
                                            sInfo.put("year", Integer.parseInt(`val`.split("-")[0]))
                                        } catch (e: Exception) {
                                        }
                                    }
                                    
                                    `val` = if (sea.isNull("duration")) "0" else sea.getString("duration")
                                    // A non-numeric duration is skipped, keeping the season.
                                    try {
                                        val dura = Integer.parseInt(`val`)
                                        if (dura > 0) sInfo.put("duration", dura)
                                    } catch (e: Exception) {
                                    }
                                    
                                    // getInt throws when season_number is missing or not numeric,
                                    // and that drops this season.
                                    val sNum = sea.getInt("season_number")
                                    season.put("num", sNum)
                                    // Keyed by the season number as a string so episode groups can
                                    // look it up by their key below. A duplicate season_number
                                    // replaces the earlier folder.
                                    tmpSeasons2.put(sNum.toString(), season)
                                } catch (e: Exception) {
                                }
                            }
                        }
                        
                        val tmpEpisodes = ArrayList<JSONObject>()
                        var episodes: JSONObject? = null
                        try {
                            // "episodes" is an object whose keys are season numbers as strings,
                            // each mapping to an array of episodes.
                            episodes = if (rsl.isNull("episodes")) null else rsl.getJSONObject("episodes")
                        } catch (e: Exception) {
                        }
                        
                        if (episodes != null && episodes.length() > 0) {
                            val iter = episodes.keys()
                            while (iter.hasNext()) {
                                val flag = iter.next()
                                try {
                                    val episodesObj = episodes.getJSONArray(flag)
                                    // A folder found here is the same object built in the seasons
                                    // loop, so the changes below modify it in place.
                                    var season = if (tmpSeasons2.isNull(flag)) null else tmpSeasons2.getJSONObject(flag)
                                    
                                    // Episodes without a listed season get a folder built from the series
                                    if (season == null) {
                                        season = JSONObject()
                                        season.put("type", "xtFolder")
                                        season.put("name", "Season $flag")
                                        season.put("icon", if (tmpContent.isNull("icon")) "" else tmpContent.getString("icon"))
                                        // A key that is not an integer throws here and drops that
                                        // whole episode group.
                                        season.put("num", Integer.parseInt(flag))
                                        season.put("mediaInfo", JSONObject(mediaInfo.toString()))
                                    }
                                    
                                    // Both branches above set mediaInfo, so the assertion holds.
                                    // The trailer is removed so that no episode inherits it. The
                                    // info is then detached from the folder and is only used as
                                    // the base for its episodes.
                                    val seasonInfo = (if (season.isNull("mediaInfo")) null else season.getJSONObject("mediaInfo"))!!
                                    seasonInfo.remove("trailer")
                                    season.remove("mediaInfo")
                                    
                                    val tmpList = ArrayList<JSONObject>()
                                    for (e in 0 until episodesObj.length()) {
                                        try {
                                            val ed = episodesObj.getJSONObject(e)
                                            val episode = JSONObject()
                                            episode.put("type", "xtEpisode")
                                            episode.put("xtKey", xtSeries.xtKey)
                                            // The id is read with get and converted to text, so
                                            // numeric and string ids both work. A missing id
                                            // throws and skips the episode.
                                            val episodeId = ed["id"].toString()
                                            episode.put("id", episodeId)
                                            // A missing or non-numeric episode_num skips the
                                            // episode.
                                            episode.put("num", ed.getInt("episode_num"))
                                            episode.put("icon", if (season.isNull("icon")) "" else season.getString("icon"))
                                            episode.put("name", "Episode " + ed.getInt("episode_num"))
                                            episode.put("seriesId", id)
                                            episode.put("seasonNum", season.getInt("num"))
                                            // For a series named "Show" and season 2, this gives
                                            // "Show - Season 2". A series without a name makes
                                            // every episode throw and be skipped.
                                            episode.put("seasonName", tmpContent.getString("name") + " - Season " + season.getInt("num"))
                                            
                                            // Per-episode media info based on a copy of the season's
                                            var epInfo = seasonInfo
                                            try {
                                                val epDetail = ed.getJSONObject("info")
                                                // The copy keeps these per-episode edits out of the
                                                // info shared by sibling episodes.
                                                epInfo = JSONObject(seasonInfo.toString())
                                                
                                                `val` = if (epDetail.isNull("releasedate")) "" else epDetail.getString("releasedate")
                                                if (`val`.isNotEmpty()) {
                                                    try {
                                                        epInfo.put("year", Integer.parseInt(`val`.split("-")[0]))
                                                    } catch (e: Exception) {
                                                    }
                                                }
                                                
                                                `val` = if (epDetail.isNull("plot")) "" else epDetail.getString("plot")
                                                if (`val`.isNotEmpty()) epInfo.put("plot", `val`)
                                                
                                                `val` = if (epDetail.isNull("movie_image")) "" else epDetail.getString("movie_image")
                                                if (`val`.isNotEmpty()) {
                                                    // Still sizes from several size segments are all
                                                    // rewritten to the w780 size.
                                                    epInfo.put(
                                                        "fanArt",
                                                        `val`.replace("/w600_and_h900_bestv2/", "/w780/")
                                                            .replace("/w220_and_h330_face/", "/w780/")
                                                            .replace("/w300/", "/w780/")
                                                            .replace("/w185/", "/w780/")
                                                    )
                                                }
                                            } catch (e: Exception) {
                                            }
                                            // An empty info object is not attached to the episode.
                                            if (epInfo.length() > 0) episode.put("mediaInfo", epInfo)
                                            
                                            // A direct source wins. Otherwise the url is built
                                            // from base, user, pass, id and extension, so id 77
                                            // with extension "mkv" ends in
                                            // "series/<user>/<pass>/77.mkv". A missing
                                            // container_extension throws and skips the episode.
                                            var streamUrl: String = if (ed.isNull("direct_source")) "" else ed.getString("direct_source")
                                            if (streamUrl.isEmpty()) {
                                                ed.getString("container_extension")
                                                streamUrl = xtSeries.bu + "series/" + xtSeries.user + "/" + xtSeries.pass + "/" + episodeId + "." + ed.getString("container_extension")
                                            }
                                            episode.put("url", streamUrl)
                                            episode.put("useCachePlay", true)
                                            tmpList.add(episode)
                                        } catch (e: Exception) {
                                        }
                                    }
                                    
                                    // Only seasons with at least one parsed episode are kept, so
                                    // every kept folder has a non-empty list.
                                    if (tmpList.size > 0) {
                                        season.put("list", tmpList)
                                        tmpEpisodes.add(season)
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                        // The list is stored as the value so that the cast after await can take it
                        // back out. An absent key makes that cast path throw, and nothing is
                        // shown.
                        if (tmpEpisodes.size > 0) tmpSeasons.put("seasons", tmpEpisodes)
                    } catch (e1: Exception) {
                    }
                }
                // The result holds "mediaInfo" and "seasons" only when each was produced, and is
                // empty on failure.
                tmpSeasons
            }
            
            val data = deferredSeason.await()
            // The indicator is hidden before any rows are added. The early return below therefore
            // leaves it hidden.
            SboxApplication.mainActivity!!.setLoading(false)
            // The detail view is redrawn with the new info only when the reply held at least one
            // info field.
            if (data.has("mediaInfo")) {
                fragment.contentJson.put("mediaInfo", data.getJSONObject("mediaInfo"))
                fragment.detailFragment.contentView.setContents(fragment.contentJson, true)
            }
            
            var seasons: ArrayList<JSONObject>? = null
            try {
                // A missing "seasons" entry or a failed cast leaves seasons null, and nothing is
                // added. Seasons are ordered by SeasonOrder.
                seasons = data["seasons"] as ArrayList<JSONObject>
                Collections.sort(seasons, SeasonOrder.INSTANCE)
            } catch (e: Exception) {
            }
            
            if (seasons == null) return
            for (s in seasons.indices) {
                try {
                    // If sorting the episodes fails, they keep the order in which they were
                    // parsed.
                    val episodes = seasons[s]["list"] as ArrayList<JSONObject>
                    try {
                        Collections.sort(episodes, SeasonListOrder.INSTANCE)
                    } catch (e: Exception) {
                    }
                    
                    if (episodes.size > 0) {
                        var `val` = (try { if (seasons[s].isNull("name")) "" else seasons[s].getString("name") } catch (e: Exception) { "" })
                        val presenter = ContentCardPresenter(SboxApplication.mainActivity!!, fragment)
                        val listRowAdapter = ArrayObjectAdapter(presenter)
                        // The header id is the row count before adding. With three existing rows,
                        // both the header id and the insert index are 3, so each season appends at
                        // the end.
                        val header = HeaderItem(fragment.rowsAdapter.size().toLong(), `val`)
                        // The series item is attached to each row along with its card adapter.
                        fragment.rowsAdapter.add(fragment.rowsAdapter.size(), CardListRow(header, listRowAdapter, contents))
                        listRowAdapter.addAll(0, episodes)
                    }
                } catch (e: Exception) {
                }
            }
        }
        else if (url.startsWith("omniiptv://")) {
            SboxApplication.mainActivity!!.setLoading(true)
            
            val deferredSeason = scope.async(Dispatchers.IO) {
                // An exception from fetchStream is rethrown at await and leaves invoke.
                ContentStore.getInstance().fetchStream(url)
            }
            
            val result = deferredSeason.await()
            
            var seasons: ArrayList<JSONObject>? = null
            try {
                // Assigned before anything can throw, so seasons is non-null past the catch, as
                // the loop below relies on.
                seasons = ArrayList()
                
                // A result without a "list" array, or with a bad entry in it, reaches the catch.
                // That hides the indicator and adds no rows.
                val jsonSeasons = result.getJSONArray("list")
                for (s in 0 until jsonSeasons.length()) {
                    seasons.add(jsonSeasons.getJSONObject(s))
                }
                
                try {
                    // Seasons are ordered by ListOrder. If the sort fails, they keep the server's
                    // order.
                    Collections.sort(seasons, ListOrder.INSTANCE)
                } catch (e: Exception) {
                }
            } catch (e1: Exception) {
                SboxApplication.mainActivity!!.setLoading(false)
                return
            }
            
            for (s in seasons!!.indices) {
                try {
                    // A season without an "episodes" array throws here and is skipped.
                    val episodesArray = seasons[s].getJSONArray("episodes")
                    val episodes = ArrayList<JSONObject>()
                    
                    for (e in 0 until episodesArray.length()) {
                        val episode = episodesArray.getJSONObject(e)
                        // An episode without its own thumb takes the series thumb. If contents has
                        // no thumb, the whole season is skipped.
                        if (!episode.has("thumb")) {
                            episode.put("thumb", contents.getString("thumb"))
                        }
                        episodes.add(episode)
                    }
                    
                    try {
                        // Episodes are ordered by EpisodeOrder, or left as received if the sort
                        // fails.
                        Collections.sort(episodes, EpisodeOrder.INSTANCE)
                    } catch (e: Exception) {
                    }
                    
                    if (episodes.size > 0) {
                        // The row title is the first non-empty value of label, title and name. For
                        // example, an empty label with title "Part 1" gives "Part 1", and if all
                        // three are empty the header is blank.
                        var `val` = (try { if (seasons[s].isNull("label")) "" else seasons[s].getString("label") } catch (e: Exception) { "" })
                        if (`val`.isEmpty()) `val` = (try { if (seasons[s].isNull("title")) "" else seasons[s].getString("title") } catch (e: Exception) { "" })
                        if (`val`.isEmpty()) `val` = (try { if (seasons[s].isNull("name")) "" else seasons[s].getString("name") } catch (e: Exception) { "" })
                        
                        val presenter = ContentCardPresenter(SboxApplication.mainActivity!!, fragment)
                        val listRowAdapter = ArrayObjectAdapter(presenter)
                        val header = HeaderItem(fragment.rowsAdapter.size().toLong(), `val`)
                        fragment.rowsAdapter.add(fragment.rowsAdapter.size(), CardListRow(header, listRowAdapter, contents))
                        listRowAdapter.addAll(0, episodes)
                    }
                } catch (e: Exception) {
                }
            }
            
            // The indicator is hidden only after all rows are added, unlike the first path.
            SboxApplication.mainActivity!!.setLoading(false)
        }
    }
}
