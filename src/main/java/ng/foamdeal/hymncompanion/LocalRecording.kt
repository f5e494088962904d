/*
 * Holds a stored recording's file name, shown name and length in milliseconds.
 */
package ng.foamdeal.hymncompanion

data class LocalRecording(
    val fileName: String,
    val displayName: String,
    val durationMs: Long,
)
