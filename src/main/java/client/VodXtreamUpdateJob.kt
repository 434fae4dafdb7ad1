/*
 * Rebuilds the movie catalogue for one xtKey. It refreshes the processed cache entry, fetches the
 * VOD categories and then the VOD items through sboxJniCall, and writes encoded JSON files under
 * filesDir. Category folders are built inside the first runCatching and shared between jArrayC,
 * which keeps their order, and objCat, which is keyed by id; each raw category object is also
 * appended to outer.vodList. Items get a playable url, taken from direct_source or built from bu,
 * user and pass. They are spread into a full list, a capped list, the per-category files and the
 * filtered outer.movieList. Every exit path sets state.done.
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
 * Reads xtKey, bu, user and pass from outer and appends to outer.vodList and replaces
 * outer.movieList; cFile receives the category index.
 */
internal class VodXtreamUpdateJob(
    private val outer: VodUpdateViewModel,
    private val context: Context,
    private val cFile: File,
    private val state: VodUpdateViewModel.UpdateState,
) {

    suspend fun run() {
        // Invalidate the processed cache
        runCatching {
            // "movie" and "series" map to an empty suffix, giving "xtMovie"; a key such as "abc"
            // gives "xtMovieabc".
            val k = outer.xtKey.let { if (it == "movie" || it == "series") "" else it }
            ContentCache.getInstance().refresh("xtMovie$k")
        }.getOrElse {
            state.done = true
            return
        }

        val (jAction, _, jArrayC, objCat) = runCatching {
            val jAction = JSONObject()
            jAction.put("function", "xt.getVodCategories")
            jAction.put("bu", outer.bu)
            jAction.put("i", outer.user)
            jAction.put("p", outer.pass)
            val jArrayRawC = JSONArray(SboxNative.getInstance().sboxJniCall(jAction.toString()))
            val jArrayC = JSONArray()
            val objCat = JSONObject()

            // Any failure in this loop only skips that one category, while a failed request or a
            // response that is not an array ends the job through getOrElse.
            repeat(jArrayRawC.length()) { iCat ->
                runCatching {
                    val objRaw = jArrayRawC.getJSONObject(iCat)
                    val strId = objRaw.get("category_id").toString()
                    // The raw object is appended before its name is read, so a category missing
                    // category_name is still added to vodList but gets no folder.
                    outer.vodList.add(objRaw)
                    JSONObject().apply {
                        put("type", "xtFolder")
                        put("mType", "movie")
                        put("viewType", "grid")
                        put("xtKey", outer.xtKey)
                        put("id", strId)
                        put("name", objRaw.getString("category_name").trim())
                        put("list", JSONArray())
                    }.also { o ->
                        jArrayC.put(o)
                        objCat.put(strId, o)
                    }
                }
            }
            Quad(jAction, jArrayRawC, jArrayC, objCat)
        }.getOrElse {
            state.done = true
            return
        }

        runCatching {
            // The request reuses bu/i/p from the categories request
            jAction.put("function", "xt.getVods")
            jAction.put("c", "0")
            val jArrayRaw = JSONArray(SboxNative.getInstance().sboxJniCall(jAction.toString()))

            val jArrayLatestR = JSONArray()
            val jArrayAll = JSONArray()
            val filteredList = ArrayList<JSONObject>()
            repeat(jArrayRaw.length()) { iItem ->
                runCatching {
                    val objRaw = jArrayRaw.getJSONObject(iItem)
                    val strCid = objRaw.getString("category_id")
                    val strId = objRaw.get("stream_id").toString()
                    val strType = objRaw.getString("stream_type")
                    // An empty name ends this item's runCatching early, so the item appears in no
                    // list.
                    val strName = objRaw.getString("name").takeIf { it.isNotEmpty() } ?: return@runCatching
                    val strIcon = runCatching {
                        if (objRaw.isNull("stream_icon")) "" else objRaw.getString("stream_icon")
                    }.getOrDefault("")
                        .replace("/w600_and_h900_bestv2/", "/w500/")
                        .replace("/w154/", "/w500/")
                    val strDirectUrl = runCatching {
                        if (objRaw.isNull("direct_source")) "" else objRaw.getString("direct_source")
                    }.getOrDefault("")
                    // Without a direct_source the url is joined with no separator after bu; bu
                    // "B", type "movie", user "U", pass "P", id 42 and extension "mkv" give
                    // "Bmovie/U/P/42.mkv". A missing container_extension throws and drops the
                    // item.
                    val strUrl = strDirectUrl.ifEmpty {
                        val strExt = objRaw.getString("container_extension")
                        "${outer.bu}$strType/${outer.user}/${outer.pass}/$strId.$strExt"
                    }
                    val strTmdbId = runCatching {
                        if (objRaw.isNull("tmdb")) "" else objRaw.getString("tmdb")
                    }.getOrDefault("")

                    val objProcessed = JSONObject().apply {
                        put("id", strId)
                        put("useCachePlay", true)
                        // A non-numeric "added" makes toLong throw outside the inner guard, so the
                        // whole item is dropped; a null gives 0.
                        put("num", (runCatching { if (objRaw.isNull("added")) "0" else objRaw.getString("added") }.getOrDefault("0")).toLong())
                        put("type", "xtMovie")
                        put("xtKey", outer.xtKey)
                        put("streamType", strType)
                        put("name", strName)
                        put("icon", strIcon)
                        put("categoryId", strCid)
                        put("url", strUrl)
                        // tmdbId is left out entirely rather than stored as an empty string.
                        if (strTmdbId.isNotEmpty()) put("tmdbId", strTmdbId)
                    }

                    jArrayAll.put(objProcessed)
                    // Keeps the first 100 items in response order.
                    if (jArrayLatestR.length() < 100) runCatching { jArrayLatestR.put(objProcessed) }
                    if (ContentStore.getInstance().matches(objProcessed)) filteredList.add(objProcessed)
                    // Items whose category has no folder stay only in the full, capped and
                    // filtered lists.
                    runCatching { objCat.getJSONObject(strCid).getJSONArray("list").put(objProcessed) }
                }
            }

            runCatching {
                // Update the in-memory list
                outer.movieList.clear()
                // The list is cleared and refilled in place, so outer keeps the same list
                // instance.
                outer.movieList.addAll(0, filteredList)

                // Save the files
                val strBase = context.filesDir.absolutePath + if (outer.xtKey.isEmpty()) "" else "/${outer.xtKey}"
                FileStorage.write(File("$strBase/xtMovie_all.json"), DataCodec.encode(jArrayAll.toString()))
                FileStorage.write(File("$strBase/xtMovie_latest.json"), DataCodec.encode(jArrayLatestR.toString()))
            }.getOrElse {
                state.done = true
                return
            }

            // Save one file per category
            runCatching {
                // Iterates from the end so that jArrayC.remove(iC) does not shift the entries
                // still to be visited.
                var iC = jArrayC.length() - 1
                while (iC >= 0) {
                    runCatching {
                        val objC = jArrayC.getJSONObject(iC)
                        val jList = objC.getJSONArray("list")
                        if (jList.length() == 0) jArrayC.remove(iC)
                        else {
                            val strBase = "${context.filesDir.absolutePath}${if (outer.xtKey.isEmpty()) "" else "/${outer.xtKey}"}"
                            val fCat = categoryFile(strBase, "xtMovie_${objC.getString("id")}.json")
                            // The folder is dropped when its id resolves to a path outside
                            // strBase.
                            if (fCat == null) jArrayC.remove(iC)
                            else {
                                FileStorage.write(fCat, DataCodec.encode(jList.toString()))
                                // The items now live in their own file, so only folder metadata
                                // goes into cFile.
                                objC.remove("list")
                            }
                        }
                    }
                    iC--
                }
            }
            runCatching {
                // A failure here is swallowed, leaving the previous cFile in place, and done is
                // still set below.
                FileStorage.write(cFile, DataCodec.encode(jArrayC.toString()))
            }
        }

        state.done = true
        return
    }

    /**
     * Accepts the name only if the canonical form of strBase/strName sits directly in the
     * canonical strBase; otherwise it returns null.
     */
    private fun categoryFile(strBase: String, strName: String): File? {
        val base = File(strBase).canonicalFile
        val file = File(strBase, strName)
        return if (file.canonicalFile.parentFile == base) file else null
    }

    /**
     * Bundles the category results so they can leave runCatching together and be destructured.
     */
    private data class Quad(
        val jAction: JSONObject,
        val jArrayRawC: JSONArray,
        val jArrayC: JSONArray,
        val objCat: JSONObject,
    )
}
