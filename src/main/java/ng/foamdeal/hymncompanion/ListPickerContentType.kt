package ng.foamdeal.hymncompanion

class ListPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Same position lookup as ListPickerKey, but the item is passed to contentType.
     */
    override operator fun invoke(it: Int): Any? = contentType(items[it])
}
