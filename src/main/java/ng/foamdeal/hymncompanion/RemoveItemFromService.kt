/*
 * Removes a service item by id; a null library does nothing.
 */
package ng.foamdeal.hymncompanion

suspend fun removeItemFromService(personal: PersonalLibrary?, service: ServiceList, item: ServiceItem) {
    personal?.removeFromService(service.id, item.id)
}
