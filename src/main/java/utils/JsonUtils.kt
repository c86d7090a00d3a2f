/*
 * Converts an org.json object into plain maps and lists by recursion. jsonToMap walks the keys,
 * and toValue descends into nested objects and arrays, leaving numbers, strings, booleans and
 * JSONObject.NULL as they are.
 */
package utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    /**
     * Turns a JSONObject into a Map; nested objects become maps and arrays become lists.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun jsonToMap(json: JSONObject): Map<String, Any> {
        // Keeps the order the keys iterator gives.
        val map = LinkedHashMap<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = toValue(json.get(key))
        }
        return map
    }

    private fun toValue(value: Any): Any {
        return when (value) {
            is JSONObject -> jsonToMap(value)
            is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
            else -> value
        }
    }
}
