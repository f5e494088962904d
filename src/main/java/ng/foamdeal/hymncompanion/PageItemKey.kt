/*
 * Adapts an (index, page) key function into a per-index key lookup.
 */
package ng.foamdeal.hymncompanion

internal class PageItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<HymnPage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
