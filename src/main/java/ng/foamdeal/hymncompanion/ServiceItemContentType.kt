package ng.foamdeal.hymncompanion

class ServiceItemContentType(
    private val items: List<ServiceItem>,
) : (Int) -> Any? {
    // No content type; the item is only looked up
    override fun invoke(index: Int): Any? {
        // This still throws when the index is out of range.
        items[index]
        return null
    }
}
