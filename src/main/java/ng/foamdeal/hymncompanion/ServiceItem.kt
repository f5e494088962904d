/*
 * Immutable record tying an id to a hymnId, other fields default empty.
 */
package ng.foamdeal.hymncompanion

data class ServiceItem(
    val id: String,
    val hymnId: String,
    val section: String = "",
    val notes: String = "",
    val sectionId: String = ""
)
