package ng.foamdeal.hymncompanion

/** A named part of a service, linked to a set of category ids. */
data class ServiceSection(
    val id: String,
    val name: String,
    val categoryIds: Set<String> = emptySet(),
)
