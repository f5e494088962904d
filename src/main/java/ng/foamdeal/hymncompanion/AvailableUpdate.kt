/*
 * Immutable record of an available update's code, version, url, bytes and notes.
 */
package ng.foamdeal.hymncompanion

data class AvailableUpdate(
    val code: Int,
    val version: String,
    val url: String,
    val bytes: Long,
    val notes: String
)
