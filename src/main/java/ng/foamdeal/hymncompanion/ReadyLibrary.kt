/*
 * Groups a repository, a personal library and a summary list in one value.
 */
package ng.foamdeal.hymncompanion

data class ReadyLibrary(
    val repository: HymnRepository,
    val personal: PersonalLibrary,
    val hymns: List<HymnSummary>
)
