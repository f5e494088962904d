/*
 * A titled time span in milliseconds; parse keeps sections ordered and non-overlapping.
 */
package ng.foamdeal.hymncompanion

data class AudioSection(val id: String, val title: String, val startMs: Long, val endMs: Long)
