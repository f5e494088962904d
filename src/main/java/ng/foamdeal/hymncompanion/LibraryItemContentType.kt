/*
 * Turns a content-type function that takes a hymn into the index-based lookup a lazy list calls.
 */
package ng.foamdeal.hymncompanion

class LibraryItemContentType(
    private val contentType: (HymnSummary) -> Any?,
    private val items: List<HymnSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
