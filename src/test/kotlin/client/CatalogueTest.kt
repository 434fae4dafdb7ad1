/*
 * Robolectric tests run the Xtream movie and series catalogue updates against the SboxNative data
 * set. They check the files written under the app's files folder, the lists kept in memory, the
 * cache, search and the periodic sync. vod() and series() build a provider from a key, a server
 * base and credentials, call load() and wait until its state is done; the key names the folder the
 * files land in. Files are read back as JSON arrays and compared by their "id" fields.
 */
package client

import app.sbox.leanback.catchontv.SboxApplication
import app.useData
import app.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.ContentCache
import store.ContentStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    @After
    fun resetData() {
        // Drops any data file override, so the next test reads the bundled SboxNative data.
        System.clearProperty("sboxnative.data")
    }

    private fun file(path: String) = File(SboxApplication.appContext().filesDir, path)
    private fun json(path: String) = JSONArray(file(path).readText())
    private fun ids(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it).getString("id") }

    /**
     * user and pass must match the server entry in the data set, or SboxNative refuses the call.
     */
    private fun vod(key: String = "movies") =
        VodUpdateViewModel(JSONObject().put("key", key).put("bu", "http://vod.example/").put("user", "demo").put("pass", "d3mo"))
            .apply { load(); waitUntil { state.done } }

    private fun series(key: String = "shows") =
        SeriesUpdateViewModel(JSONObject().put("key", key).put("bu", "http://series.example/").put("user", "demo").put("pass", "d3mo"))
            .apply { load(); waitUntil { state.done } }

    @Test
    fun movieUpdateWritesCatalogueFilesAndList() {
        val vod = vod()
        // no name and no extension are skipped; the unknown category 9 stays in the all file only
        assertEquals(listOf("7", "8", "9", "12"), ids(json("movies/xtMovie_all.json")))
        // The latest file holds the same four entries as the all file.
        assertEquals(listOf("7", "8", "9", "12"), ids(json("movies/xtMovie_latest.json")))
        val action = json("movies/xtMovie_1.json")
        assertEquals(listOf("7", "8"), ids(action))
        assertEquals("http://vod.example/movie/demo/d3mo/7.mkv", action.getJSONObject(0).getString("url"))
        assertEquals("http://img.example/w500/ocean.jpg", action.getJSONObject(0).getString("icon"))
        assertEquals("501", action.getJSONObject(0).getString("tmdbId"))
        // This entry's address is a full CDN URL rather than one built from the server base.
        assertEquals("http://cdn.example/laugh.mp4", json("movies/xtMovie_2.json").getJSONObject(0).getString("url"))
        // No file is written for category 3.
        assertFalse(file("movies/xtMovie_3.json").exists())
        val index = json("movies/xtMovie.json")
        assertEquals(listOf("1", "2"), ids(index))
        assertEquals("Action", index.getJSONObject(0).getString("name"))
        // The index file names the categories but carries none of their entries.
        assertFalse(index.getJSONObject(0).has("list"))
        assertEquals(4, vod.movieList.size)
        assertEquals(3, vod.vodList.size)
    }

    @Test
    fun seriesUpdateWritesCatalogueFilesAndList() {
        val series = series()
        assertEquals(listOf("41", "42"), ids(json("shows/xtSeries_all.json")))
        val drama = json("shows/xtSeries_1.json").getJSONObject(0)
        assertEquals("xtSeries", drama.getString("type"))
        assertEquals("http://img.example/w500/harbour.jpg", drama.getString("icon"))
        assertEquals(1700000500L, drama.getLong("lm"))
        assertEquals(listOf("1", "2"), ids(json("shows/xtSeries.json")))
        assertEquals(2, series.seriesList.size)
    }

    @Test
    fun categoryRulesDuplicatesUnsafeIdsAndWrongCredentials() {
        useData {
            val server = it.getJSONObject("xtream").getJSONObject("http://series.example/")
            // Adds a second category with id 1 and one whose id holds a slash, plus a series in
            // the slash category.
            server.getJSONArray("seriesCategories").put(JSONObject().put("category_id", "1").put("category_name", "Drama again"))
                .put(JSONObject().put("category_id", "a/b").put("category_name", "Escape"))
            server.getJSONArray("series").put(JSONObject().put("series_id", 43).put("name", "Outside").put("category_id", "a/b"))
        }
        series()
        val index = json("shows/xtSeries.json")
        // the repeated id keeps the later folder; "a/b" would leave the folder and is dropped
        assertEquals(listOf("2", "1"), ids(index))
        assertEquals("Drama again", index.getJSONObject(1).getString("name"))
        assertFalse(file("shows/xtSeries_a").exists())
        // The series in the dropped category still reaches the all file.
        assertTrue(ids(json("shows/xtSeries_all.json")).contains("43"))

        // With the wrong password SboxNative replies with an invalid-credentials error, so no
        // series are listed and no "other" folder is created.
        val refused = SeriesUpdateViewModel(JSONObject().put("key", "other").put("bu", "http://series.example/")
            .put("user", "demo").put("pass", "wrong")).apply { load(); waitUntil { state.done } }
        assertTrue(refused.seriesList.isEmpty())
        assertFalse(file("other").exists())
    }

    @Test
    fun updateRefreshesTheCacheUnderTheKeyWithoutSuffixForMovieAndSeries() {
        val cache = ContentCache.getInstance()
        // Both cache keys are empty before any update.
        assertEquals(0, cache.list("xtMovie", "movie/xtMovie.json").length())
        assertEquals(0, cache.list("xtMoviemovies", "movies/xtMovie.json").length())
        vod("movie")
        // With the key "movie" the cache key is plain xtMovie and the files go to the movie
        // folder.
        assertEquals(2, cache.list("xtMovie", "movie/xtMovie.json").length())
        vod("movies")
        // The key "movies" is appended, giving xtMoviemovies.
        assertEquals("xtMoviemovies", VodUpdateViewModel(JSONObject().put("key", "movies")).cacheKey)
        assertEquals(2, cache.list("xtMoviemovies", "movies/xtMovie.json").length())
    }

    @Test
    fun searchMatchesNamesIgnoringCase() {
        assertEquals(listOf("Ocean Run"), vod().search("ocean").map { it.getString("name") })
        assertEquals(listOf("Cold Case Ocean"), series().search("OCEAN").map { it.getString("name") })
        // matches() accepts a name with a letter and rejects one that is only a space.
        assertTrue(ContentStore.getInstance().matches(JSONObject().put("name", "A")))
        assertFalse(ContentStore.getInstance().matches(JSONObject().put("name", " ")))
    }

    @Test
    fun syncReloadsProvidersWhileAutoUpdateIsOn() {
        val store = ContentStore.getInstance()
        val vod = vod()
        store.providers["movies"] = vod
        val first = vod.state
        // A short interval makes execute() reload soon after it starts.
        store.sync.interval = 10
        val job = CoroutineScope(Dispatchers.IO).launch { store.sync.execute() }
        // A reload replaces the provider's state object, so a new reference shows the sync ran.
        waitUntil { vod.state !== first }
        job.cancel()
        store.autoUpdate = false
        val stopped = CoroutineScope(Dispatchers.IO).launch { store.sync.execute() }
        // The job finishing shows that execute() returns on its own once autoUpdate is off.
        waitUntil { stopped.isCompleted }
    }
}
