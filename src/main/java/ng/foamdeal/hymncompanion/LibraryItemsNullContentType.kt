/*
 * A function that ignores its argument and always returns null.
 */
package ng.foamdeal.hymncompanion

@Suppress("RedundantNullableReturnType")
object LibraryItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
