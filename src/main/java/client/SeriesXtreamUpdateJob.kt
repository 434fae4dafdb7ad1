/*
 * Rebuilds the series catalogue for one xtKey. It refreshes the processed cache entry, fetches the
 * categories and then the series through sboxJniCall, and writes encoded JSON files under
 * filesDir. Each category folder object is held both in the ordered jArrayC and in objCat keyed by
 * id, so items appended through objCat land in the same objects that jArrayC later writes out.
 * Item parsing fills a full list, a capped list, the per-category lists and the filtered
 * outer.seriesList. Every exit path sets state.done, including an early failure of the cache
 * refresh, the category request or the main file writes.
 */
package client

import android.content.Context
import codec.DataCodec
import com.sbox.leanback.utils.SboxNative
import store.ContentCache
import store.ContentStore
import org.json.JSONArray
import org.json.JSONObject
import storage.FileStorage
import java.io.File

/**
 * Reads xtKey, bu, user and pass from outer and replaces the contents of outer.seriesList; cFile
 * receives the category index.
 */
internal class SeriesXtreamUpdateJob(
    private val outer: SeriesUpdateViewModel,
    private val context: Context,
    private val cFile: File,
    private val state: SeriesUpdateViewModel.UpdateState,
) {

    suspend fun run() {
        // Invalidate the processed cache
        runCatching {
            // A key of "movie" or "series" maps to an empty suffix, so the refreshed entry is
            // plain "xtSeries"; any other key, such as "abc", gives "xtSeriesabc".
            val k = outer.xtKey.let { if (it == "movie" || it == "series") "" else it }
            ContentCache.getInstance().refresh("xtSeries$k")
        }.getOrElse {
            state.done = true
            return
        }

        // The raw category array is needed only by the also block below, so destructuring drops
        // it; jAction is kept so the series request can reuse its fields.
        val (jAction, _, jArrayC, objCat) = runCatching {
            val jAction = JSONObject()
            jAction.put("function", "xt.getSeriesCategories")
            jAction.put("bu", outer.bu)
            jAction.put("i", outer.user)
            jAction.put("p", outer.pass)
            val jArrayRawC = JSONArray(SboxNative.getInstance().sboxJniCall(jAction.toString()))
            Quad(jAction, jArrayRawC, JSONArray(), JSONObject())
        }.getOrElse {
            state.done = true
            return
        }.also { r ->
            repeat(r.jArrayRawC.length()) { iCat ->
                runCatching {
                    // A category that is not an object or lacks category_id or category_name is
                    // skipped on its own by the surrounding runCatching; a numeric id is stored as
                    // its string form.
                    val objRaw = r.jArrayRawC.getJSONObject(iCat)
                    val strId = objRaw.get("category_id").toString()
                    JSONObject().apply {
                        put("type", "xtFolder")
                        put("mType", "series")
                        put("viewType", "grid")
                        put("xtKey", outer.xtKey)
                        put("id", strId)
                        put("name", objRaw.getString("category_name").trim())
                        put("list", JSONArray())
                    }.also { o ->
                        r.jArrayC.put(o)
                        r.objCat.put(strId, o)
                    }
                }
            }
        }

        runCatching {
            // The request reuses bu/i/p from the categories request
            jAction.put("function", "xt.getSeries")
            jAction.put("c", "0")
            val jArrayRaw = JSONArray(SboxNative.getInstance().sboxJniCall(jAction.toString()))

            val jArrayLatestR = JSONArray()
            val jArrayAll = JSONArray()
            val filteredList = ArrayList<JSONObject>()
            repeat(jArrayRaw.length()) { iItem ->
                runCatching {
                    val objRaw = jArrayRaw.getJSONObject(iItem)
                    val strCid = objRaw.getString("category_id")
                    val strId = objRaw.get("series_id").toString()
                    val strName = objRaw.getString("name")
                    // A null or missing cover becomes an empty icon; the replacements swap poster
                    // size segments, so ".../w154/x.jpg" becomes ".../w500/x.jpg".
                    val strIcon = runCatching {
                        if (objRaw.isNull("cover")) "" else objRaw.getString("cover")
                    }.getOrDefault("")
                        .replace("/w600_and_h900_bestv2/", "/w500/")
                        .replace("/w154/", "/w500/")

                    val objProcessed = JSONObject().apply {
                        put("id", strId)
                        put("type", "xtSeries")
                        put("xtKey", outer.xtKey)
                        put("name", strName)
                        put("icon", strIcon)
                        // Only the string read is guarded here; a non-numeric last_modified makes
                        // toLong throw inside the item's runCatching, which drops the whole item.
                        put("lm", runCatching { if (objRaw.isNull("last_modified")) "0" else objRaw.getString("last_modified") }.getOrDefault("0").toLong())
                    }

                    jArrayAll.put(objProcessed)
                    // Holds the first 100 items in response order; nothing here sorts them.
                    if (jArrayLatestR.length() < 100) runCatching { jArrayLatestR.put(objProcessed) }
                    if (ContentStore.getInstance().matches(objProcessed)) filteredList.add(objProcessed)
                    // An item whose category_id has no folder still stays in the full, capped and
                    // filtered lists but joins no category.
                    runCatching { objCat.getJSONObject(strCid).getJSONArray("list").put(objProcessed) }
                }
            }

            runCatching {
                // Update the in-memory list
                outer.seriesList.clear()
                // The list is cleared and refilled in place, so outer keeps the same list
                // instance.
                outer.seriesList.addAll(0, filteredList)

                // Save the files
                val strBase = context.filesDir.absolutePath + if (outer.xtKey.isEmpty()) "" else "/${outer.xtKey}"
                FileStorage.write(File("$strBase/xtSeries_all.json"), DataCodec.encode(jArrayAll.toString()))
                FileStorage.write(File("$strBase/xtSeries_latest.json"), DataCodec.encode(jArrayLatestR.toString()))
            }.getOrElse {
                state.done = true
                return
            }

            // Save one file per category
            runCatching {
                // Walks backwards so that removing index iC never shifts the lower indices still
                // to be visited; with three folders, removing index 2 leaves 0 and 1 where they
                // were.
                var iC = jArrayC.length() - 1
                while (iC >= 0) {
                    runCatching {
                        val objC = jArrayC.getJSONObject(iC)
                        val jList = objC.getJSONArray("list")
                        if (jList.length() == 0) jArrayC.remove(iC)
                        else {
                            val strBase = context.filesDir.absolutePath + if (outer.xtKey.isEmpty()) "" else "/${outer.xtKey}"
                            val fCat = categoryFile(strBase, "xtSeries_${objC.getString("id")}.json")
                            // A null result drops the folder from the index instead of writing its
                            // file.
                            if (fCat == null) jArrayC.remove(iC)
                            else {
                                FileStorage.write(fCat, DataCodec.encode(jList.toString()))
                                // Once its items are in their own file, the list is removed so
                                // cFile holds only folder metadata.
                                objC.remove("list")
                            }
                        }
                    }
                    iC--
                }
            }
            runCatching {
                FileStorage.write(cFile, DataCodec.encode(jArrayC.toString()))
            }
        }

        // Reached after the series stage both when it succeeded and when runCatching swallowed its
        // failure.
        state.done = true
        return
    }

    /**
     * Returns the file only when its canonical parent equals the canonical base; an id that holds
     * a separator or ".." and so resolves to another directory yields null.
     */
    private fun categoryFile(strBase: String, strName: String): File? {
        val base = File(strBase).canonicalFile
        val file = File(strBase, strName)
        return if (file.canonicalFile.parentFile == base) file else null
    }

    /**
     * Carries the category request's results out of runCatching so they can be destructured.
     */
    private data class Quad(
        val jAction: JSONObject,
        val jArrayRawC: JSONArray,
        val jArrayC: JSONArray,
        val objCat: JSONObject,
    )
}
