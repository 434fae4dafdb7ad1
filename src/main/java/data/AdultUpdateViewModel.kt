package data

import client.VodUpdateViewModel
import org.json.JSONObject

/** The adult movie provider of the "adultXtream" entry, under the xtKey "adult" unless it names one. */
class AdultUpdateViewModel(info: JSONObject) : VodUpdateViewModel(JSONObject(info.toString()).put("key", info.optString("key", "adult")))
