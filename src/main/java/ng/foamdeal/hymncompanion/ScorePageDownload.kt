/*
 * Download status of one page: its phase, plus an optional progress value and error text.
 */
package ng.foamdeal.hymncompanion

data class ScorePageDownload(
    val phase: ScorePagePhase,
    val progress: Float? = null,
    val error: String? = null,
)
