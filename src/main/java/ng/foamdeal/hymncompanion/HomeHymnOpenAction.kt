/*
 * Binds one hymn to an open callback as a no-argument click handler.
 */
package ng.foamdeal.hymncompanion

internal class HomeHymnOpenAction(
    private val onOpen: (HymnSummary) -> Unit,
    private val hymn: HymnSummary
) : () -> Unit {
    override fun invoke() {
        onOpen(hymn)
    }
}
