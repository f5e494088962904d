/*
 * Adapts a key function to index-only lookup by passing both index and items[index].
 */
package ng.foamdeal.hymncompanion

class ServiceItemKey(
    private val key: (Int, ServiceItem) -> Any,
    private val items: List<ServiceItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
