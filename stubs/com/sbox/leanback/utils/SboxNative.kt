/*
 * Stand-in for the native client library and the operator's and Xtream servers behind it. It
 * answers each request's "function" from a small data set (stubs/resources/sboxnative/data.json,
 * or the file named by the system property "sboxnative.data"), computed from the request. As the
 * licence server it never reports a device activated and refuses every code.
 */
package com.sbox.leanback.utils

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class SboxNative private constructor() {
    private var hostData = JSONObject()

    private fun data(): JSONObject {
        val path = System.getProperty("sboxnative.data")
        val text = if (!path.isNullOrEmpty()) File(path).readText()
        else SboxNative::class.java.getResourceAsStream("/sboxnative/data.json")!!.bufferedReader().readText()
        return JSONObject(text)
    }

    /** Answers one request; an unknown host or function gets an empty reply. */
    fun sboxJniCall(request: String): String {
        val req = JSONObject(request)
        val data = data()
        return when (req.optString("function")) {
            "oass.getHosts" -> data.getJSONArray("hosts").toString()
            "oass.checkAtStartup" -> data.getJSONObject("operators").optJSONObject(req.optString("host"))
                ?.let { JSONObject(it.toString()).put("opState", 3).toString() } ?: ""
            "oass.actiByPrepayCode" -> JSONObject().put("result", 1).put("msg", "code refused").toString()
            "oass.getCotPC" -> data.getJSONObject("operators").optJSONObject(req.optString("host"))
                ?.let { JSONObject().put("cot_pc", it.optString("cot_pc")).put("ip", "") }?.toString() ?: ""
            "omni.setHostData" -> {
                hostData = req.getJSONObject("data")
                JSONObject().put("result", 0).toString()
            }
            "omni.getAppData" -> data.getJSONObject("appData").optJSONObject(hostData.optString("dataUB"))?.toString() ?: ""
            "omni.getEpg" -> data.getJSONObject("epg").optJSONArray(req.optString("epgId"))?.toString() ?: "[]"
            "omni.fetchStream" -> data.getJSONObject("streams").optJSONObject(req.optString("url"))?.toString() ?: "{}"
            "omni.searchWebcast" -> matching(data.getJSONObject("webcasts").optJSONArray(req.optString("source")),
                "name", req.optString("q")).toString()
            "omni.p2pStop", "omni.netReport" -> JSONObject().put("result", 0).toString()
            "xt.getVodCategories", "xt.getSeriesCategories", "xt.getVods", "xt.getSeries", "xt.getSeriesInfo" -> xtream(data, req)
            else -> ""
        }
    }

    private fun xtream(data: JSONObject, req: JSONObject): String {
        val server = data.getJSONObject("xtream").optJSONObject(req.optString("bu"))
        if (server == null || server.optString("user") != req.optString("i") || server.optString("pass") != req.optString("p"))
            return JSONObject().put("error", "invalid credentials").toString()
        return when (val function = req.getString("function")) {
            "xt.getSeriesInfo" -> {
                if (req.optString("token") != getToken()) JSONObject().put("error", "unsigned request").toString()
                else server.getJSONObject("seriesInfo").optJSONObject(req.optString("id"))?.toString()
                    ?: JSONObject().put("error", "no such series").toString()
            }
            "xt.getVods", "xt.getSeries" -> {
                val all = server.getJSONArray(if (function == "xt.getVods") "vods" else "series")
                val c = req.optString("c", "0")
                if (c == "0") all.toString() else matching(all, "category_id", c, exact = true).toString()
            }
            else -> server.getJSONArray(if (function == "xt.getVodCategories") "vodCategories" else "seriesCategories").toString()
        }
    }

    private fun matching(items: JSONArray?, key: String, value: String, exact: Boolean = false): JSONArray {
        val out = JSONArray()
        for (i in 0 until (items?.length() ?: 0)) {
            val item = items!!.getJSONObject(i)
            val v = item.opt(key)?.toString() ?: ""
            if (if (exact) v == value else v.contains(value, true)) out.put(item)
        }
        return out
    }

    companion object {
        private val instance = SboxNative()

        @JvmStatic
        fun getInstance(): SboxNative = instance

        /** The session token the native layer signs requests with. */
        @JvmStatic
        fun getToken(): String = "stub-token"
    }
}
