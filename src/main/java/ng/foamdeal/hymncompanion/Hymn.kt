/*
 * Pairs one hymn's summary with its ordered list of pages.
 */
package ng.foamdeal.hymncompanion

data class Hymn(
    val summary: HymnSummary,
    val pages: List<HymnPage>
)
