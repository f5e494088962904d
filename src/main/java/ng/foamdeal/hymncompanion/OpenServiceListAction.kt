/*
 * Binds a service list to an open callback as a no-argument action that passes only the list's id.
 */
package ng.foamdeal.hymncompanion

@Suppress("ktlint:standard:function-naming", "FunctionNaming")
internal class OpenServiceListAction(
    private val onOpen: (String) -> Unit,
    private val service: ServiceList,
) : () -> Unit {
    override fun invoke() = onOpen(service.id)
}
