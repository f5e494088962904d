/*
 * Immutable bundle of favorites, recents and services; every field defaults empty.
 */
package ng.foamdeal.hymncompanion

data class PersonalSnapshot(
    val favorites: Set<String> = emptySet(),
    val recents: List<RecentHymn> = emptyList(),
    val services: List<ServiceList> = emptyList()
)
