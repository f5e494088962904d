package ng.foamdeal.hymncompanion

internal class PageItemContentType(
    private val items: List<HymnPage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items.
        items[index]
        // All pages share the default content type.
        return null
    }
}
