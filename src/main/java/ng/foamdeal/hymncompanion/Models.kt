package ng.foamdeal.hymncompanion

import android.net.Uri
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

/**
 * One page of a hymn as parsePages reads it: its lyric lines, the lines of an additional voice and
 * the score images that show it.
 */
data class HymnPage(
    val slide: Int,
    val section: String,
    val lines: List<String>,
    val additionalVoice: List<String>,
    val scores: List<String>,
    val needsReview: Boolean,
    val reconstructed: Boolean,
)

data class HymnCategory(val id: String, val group: String, val name: String, val description: String)

/** A hymn of the audio catalogue: its sections and voice mixes keyed by mask. */
data class HymnAudio(
    val id: String,
    val title: String,
    val preview: Boolean,
    val credit: String,
    val licence: String,
    val sections: List<AudioSection>,
    val mixes: Map<Int, AudioMix>,
)

data class IncomingHymn(val hymnId: String) : IncomingShare

data class IncomingFile(val uri: Uri) : IncomingShare
