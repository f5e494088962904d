/*
 * Turns a content-type function that takes a pair into the index-based lookup a lazy list calls.
 */
package ng.foamdeal.hymncompanion

private class HomeItemContentType(
    private val contentType: (Pair<Any?, HymnSummary>) -> Any?,
    private val items: List<Pair<Any?, HymnSummary>>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
