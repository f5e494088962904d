/*
 * Binds one service item to a play callback as a no-argument action that passes that item.
 */
package ng.foamdeal.hymncompanion

@Suppress("ktlint:standard:function-naming", "FunctionNaming")
internal class PlayServiceItemAction(
    private val onPlay: (ServiceItem) -> Unit,
    private val item: ServiceItem,
) : () -> Unit {
    override fun invoke() = onPlay(item)
}
