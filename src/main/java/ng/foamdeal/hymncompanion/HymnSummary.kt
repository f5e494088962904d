/*
 * Holds one row of hymn list data; categoryIds defaults to empty.
 */
package ng.foamdeal.hymncompanion

data class HymnSummary(
    val id: String,
    val number: String,
    val title: String,
    val hasNotes: Boolean,
    val status: String,
    val categoryIds: Set<String> = emptySet(),
)
