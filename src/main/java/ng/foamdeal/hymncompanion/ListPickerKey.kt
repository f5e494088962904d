/*
 * Applies key to the item at a given position.
 */
package ng.foamdeal.hymncompanion

class ListPickerKey<T>(
    private val key: (Any?) -> T,
    private val items: List<*>,
) : (Int) -> T {
    override operator fun invoke(it: Int): T = key(items[it])
}
