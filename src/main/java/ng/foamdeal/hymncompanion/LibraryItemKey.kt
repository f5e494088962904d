/*
 * Turns a key function that takes a hymn into an index-based key lookup for a lazy list.
 */
package ng.foamdeal.hymncompanion

class LibraryItemKey(private val key: (HymnSummary) -> Any, private val items: List<HymnSummary>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
