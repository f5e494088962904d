package ng.foamdeal.hymncompanion

import org.json.JSONArray
import org.json.JSONObject

private fun JSONObject.requiredString(key: String): String =
    opt(key) as? String ?: throw IllegalArgumentException("Missing or invalid $key")

private fun JSONArray.requiredString(index: Int): String =
    opt(index) as? String ?: throw IllegalArgumentException("Invalid text in file")

private fun JSONObject.requiredObject(key: String): JSONObject =
    opt(key) as? JSONObject ?: throw IllegalArgumentException("Missing or invalid $key")

private fun JSONArray.requiredObject(index: Int): JSONObject =
    opt(index) as? JSONObject ?: throw IllegalArgumentException("Invalid item in file")

internal fun JSONObject.requiredArray(key: String, maximum: Int): JSONArray {
    val value = opt(key) as? JSONArray ?: throw IllegalArgumentException("Missing or invalid $key")
    if (value.length() > maximum) throw IllegalArgumentException("Too many $key in file")
    return value
}

internal fun JSONObject.requiredLong(key: String, maximum: Long = Long.MAX_VALUE): Long {
    // Only integral JSON numbers pass: a Double such as 3.0, a numeric string or JSON null fails
    // both casts and is reported as missing or invalid.
    val value = (opt(key) as? Int)?.toLong()
        ?: (opt(key) as? Long)
        ?: throw IllegalArgumentException("Missing or invalid $key")
    // Negative values always fail; with the default maximum any non-negative Long passes.
    if (value !in 0..maximum) throw IllegalArgumentException("Invalid $key")
    return value
}

internal fun JSONObject.requiredBoolean(key: String): Boolean =
    opt(key) as? Boolean ?: throw IllegalArgumentException("Missing or invalid $key")
