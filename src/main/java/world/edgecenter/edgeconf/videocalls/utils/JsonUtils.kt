/*
 * Wraps org.json calls so that a JSONException is printed instead of thrown. Parse failures return
 * an empty array or object, so callers cannot tell malformed text from empty data.
 */
package world.edgecenter.edgeconf.videocalls.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    fun jsonPut(json: JSONObject, key: String, value: Any?) {
        try {
            json.put(key, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * For example, the text "{" yields an empty JSONArray.
     */
    fun toJsonArray(data: String): JSONArray {
        return try {
            JSONArray(data)
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONArray()
        }
    }

    fun toJsonObject(data: String): JSONObject {
        return try {
            JSONObject(data)
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONObject()
        }
    }
}
