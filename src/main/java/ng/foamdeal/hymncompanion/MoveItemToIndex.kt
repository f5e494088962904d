/*
 * Moves one service item to a target index within its service.
 */
package ng.foamdeal.hymncompanion

suspend fun moveItemToIndex(
    personal: PersonalLibrary?,
    service: ServiceList,
    item: ServiceItem,
    index: Int,
) {
    // Does nothing when no personal library is available.
    personal?.moveServiceItem(service.id, item.id, index)
}
