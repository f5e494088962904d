/*
 * Immutable snapshot of score download status: item and byte counts, an optional progress
 * fraction, a status message, busy and error flags, and the chosen mode.
 */
package ng.foamdeal.hymncompanion

/**
 * The defaults describe an uninitialized state in ON_DEMAND mode with zero counts and no error.
 */
data class ScoreContentState(
    val revision: Long = 0,
    val downloadedCount: Int = 0,
    val totalCount: Int = 0,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val progress: Float? = null,
    val currentMessage: String = "Sheet music downloads when you select Notes",
    val busy: Boolean = false,
    val error: String? = null,
    val mode: ScoreDownloadMode = ScoreDownloadMode.ON_DEMAND,
    val initialized: Boolean = false,
)
