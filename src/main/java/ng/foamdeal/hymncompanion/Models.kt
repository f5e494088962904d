package ng.foamdeal.hymncompanion

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing array gives an empty list rather than an exception.
 */
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

fun parsePages(json: String): List<HymnPage> = JSONObject(json).getJSONArray("pages").let { pages ->
    (0 until pages.length()).map {
        val page = pages.getJSONObject(it)
        val flags = page.optJSONArray("review_flags").strings()
        // A missing slide throws. A null section becomes "". The page needs review when any flag
        // other than reconstructed_from_counterpart is present.
        HymnPage(page.getInt("slide"), if (page.isNull("section")) "" else page.optString("section"),
            page.optJSONArray("lines").strings(), page.optJSONArray("additional_voice_lines").strings(),
            page.optJSONArray("score_images").strings(), flags.any { it != "reconstructed_from_counterpart" },
            page.optString("transcription_status") == "reconstructed_review" || page.optJSONObject("reconstruction") != null)
    }
}
