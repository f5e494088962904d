/*
 * Binds one hymn to an add callback as a no-argument click handler.
 */
package ng.foamdeal.hymncompanion

class LibraryAddHymnAction(
    private val onAddHymn: (HymnSummary) -> Unit,
    private val hymn: HymnSummary
) : () -> Unit {
    override fun invoke() {
        onAddHymn(hymn)
    }
}
