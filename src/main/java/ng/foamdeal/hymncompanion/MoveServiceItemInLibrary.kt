/*
 * Moves a service item to a new position by id; a null library does nothing.
 */
package ng.foamdeal.hymncompanion

private suspend fun moveServiceItemInLibrary(personal: PersonalLibrary?, service: ServiceList, item: ServiceItem, position: Int) {
    personal?.moveServiceItem(service.id, item.id, position)
}
