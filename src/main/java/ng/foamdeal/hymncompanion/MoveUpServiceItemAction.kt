/*
 * Binds an item and its index to a move callback, and invoking it requests position index - 1.
 */
package ng.foamdeal.hymncompanion

@Suppress("ktlint:standard:function-naming", "FunctionNaming")
internal class MoveUpServiceItemAction(
    private val onMove: (ServiceItem, Int) -> Unit,
    private val item: ServiceItem,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onMove(item, index - 1)
}
