package ir.privolin.app

import org.json.JSONObject

/**
 * Folds text for matching: lower case, Arabic ي/ك to Persian ی/ک, zero-width joiners and dashes to
 * spaces, runs of spaces collapsed, trimmed.
 */
fun normalizePersianSearch(text: String): String =
    text.lowercase()
        .replace('ي', 'ی')
        .replace('ك', 'ک')
        .replace(Regex("[\\u200c\\u200d\\-–—_]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * The first key present wins; true/false, 1/0 and "1"/"true" all read as booleans.
 */
fun JSONObject.optFlexibleBoolean(keys: Array<String>, default: Boolean): Boolean {
    val key = keys.firstOrNull { !isNull(it) } ?: return default
    return when (val value = get(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        else -> value.toString().trim().lowercase() in setOf("1", "true")
    }
}
