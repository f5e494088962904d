/*
 * Turns a key function that takes a pair into an index-based key lookup for a lazy list.
 */
package ng.foamdeal.hymncompanion

private class HomeItemKey(
    private val key: (Pair<Any?, HymnSummary>) -> Any,
    private val items: List<Pair<Any?, HymnSummary>>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
