/*
 * Tries candidate hosts in order and returns the startup reply of the first one that passes every
 * step, copying that reply's settings into the shared ContentStore and P2pConfig singletons. The
 * host list comes from a native oass.getHosts call; a fallback list is used if that reply is not a
 * JSON array. For each host an oass.checkAtStartup request goes through the native bridge and
 * k_2.m, and the parsed reply drives the store updates. Any exception for a host moves on to the
 * next one. If no host succeeds, an empty object is returned, which splashInit treats as failure.
 */
package app.splash

import androidx.appcompat.widget.k_2
import com.sbox.leanback.utils.SboxNative
import store.ContentStore
import data.P2pConfig
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import jni.JniHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun hostsFetch(): JSONObject {
    val staticStore = ContentStore.getInstance()
    val outObj = JSONObject()
    val hostsReply: String = "oass.getHosts".let {
        s -> SboxNative.getInstance().sboxJniCall("{\"function\":\"${s}\"}")
    }
    val json = try { JSONArray(hostsReply) } catch (e: Exception) {
        JSONArray().also { it.put("hosts.example") }
    }
    // Appended after parsing, so this entry is always tried last, whether the native list parsed
    // or not.
    json.put("203.0.113.10")
    for (i in 0 until json.length()) {
        // Entries that are not strings are skipped.
        val oass: String = try { json.getString(i) }
        catch (e: Exception) { continue }
        try {
            val op: JSONObject = run {
                val o = JSONObject().apply {
                    put("function", "oass.checkAtStartup")
                    put("app", "YOUR_APP_ID")
                    put("host", oass)
                }
                JniHelper.getInstance()
                SboxNative.getInstance().sboxJniCall(o.toString()).let {
                    val unobfuscated = k_2.m(it, null, null)
                    JSONObject(unobfuscated)
                }
            }
            try {
                op.getInt("opState")
            } catch (e: Exception) { }
            // These store updates happen before data_urlbase and epg_urlbase are read below. A
            // host that fails there still leaves its settings in the store while the loop moves
            // on.
            run {
                try {
                    val xtreamInfo = op.getJSONObject("xtreamInfo")
                    for (key in xtreamInfo.keys()) {
                        val obj = try { xtreamInfo.getJSONObject(key) }
                        catch (e: Exception) { continue }
                        obj.put("key", key)
                        try { staticStore.xtreamInfos.put(key, obj) }
                        catch (e: Exception) { }
                    }
                } catch (e: Exception) { }

                if (op.has("adultXtream"))
                    staticStore.xtreamInfos.put("adultXtream", op.getJSONObject("adultXtream"))

                staticStore.sec5Test = try { op.getBoolean("sec5_test") }
                catch (e: Exception) { false }

                staticStore.p2On = try { op.getBoolean("p2_on") }
                catch (e: Exception) { false }

                // The p2_intv value is multiplied by 1000; a missing value gives 30 * 1000 =
                // 30000.
                staticStore.p2Interval = (try { op.getLong("p2_intv") }
                catch (e: Exception) { 30L }) * 1000L
                P2pConfig.getInstance().enabled = try { op.getBoolean("p2p_on") }
                catch (e: Exception) { false }

                P2pConfig.getInstance().urlBase =
                    try { if (!op.isNull("p2p_urlbase")) op.getString("p2p_urlbase") else ""
                    } catch (e: Exception) { "" }

                // An empty URL base forces P2P off even when p2p_on was true. Whenever P2P ends up
                // disabled, stop() runs on a new IO coroutine that is not awaited.
                if (P2pConfig.getInstance().urlBase.isEmpty())
                    P2pConfig.getInstance().enabled = false
                if (!P2pConfig.getInstance().enabled) {
                    CoroutineScope(Dispatchers.IO).launch {
                        P2pConfig.getInstance().stop()
                    }
                }
                // Missing or null QR fields fall back to an empty URL and the label "Scan Me".
                val homeInfo = JSONObject().apply {
                    put("qrCodeUrl", try { if (!op.isNull("homeqr_data")) op.getString("homeqr_data") else "" }
                    catch (e: Exception) { "" })
                    put("qrCodeLabel", try { if (!op.isNull("homeqr_label")) op.getString("homeqr_label") else "Scan Me" }
                    catch (e: Exception) { "Scan Me" })
                }
                staticStore.appInfo().put("homeInfo", homeInfo)
                try {
                    // The expiry value must match yyyyMMddHHmmss followed by a zone offset; the
                    // parsed instant is stored as epoch milliseconds. A missing or unparseable
                    // value leaves staticStore.expiry unchanged.
                    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    SimpleDateFormat("yyyyMMddHHmmss Z")
                        .apply {
                            calendar = cal
                            cal.apply {
                                time = parse(op.getString("expiry"))
                            }
                            staticStore.expiry = cal.time.time
                        }
                } catch (e: Exception) {
                }
                staticStore.operatorNoti = try {
                    if (!op.isNull("operatornoti")) op.getString("operatornoti") else ""
                } catch (e: Exception) { "" }
            }
            run {
                val hostData =
                    JSONObject().apply {
                        // Both URL bases are required: a missing one throws, and the loop moves on
                        // to the next host.
                        put("dataUB", op.getString("data_urlbase"))
                        put("epgUB", op.getString("epg_urlbase"))
                    }
                "omni.setHostData".let { f ->
                    SboxNative.getInstance().sboxJniCall(JSONObject().apply {
                        put("function", f)
                        put("data", hostData)
                    }.toString())
                }
                hostData.put("oassUB", oass)
                // Only a host whose reply passed every step is recorded here, and its reply is
                // returned at once, which ends the loop.
                staticStore.host = oass
                staticStore.appInfo().put("hostData", hostData)
                return op
            }
        } catch (e: Exception) {
            continue
        }
    }

    return outObj
}
