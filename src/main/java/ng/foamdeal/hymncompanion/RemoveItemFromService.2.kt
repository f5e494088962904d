package ng.foamdeal.hymncompanion

suspend fun removeItemFromService(personal: PersonalLibrary?, service: ServiceList, item: ServiceItem) {
    // Silently does nothing when personal is null; the item is identified by its id.
    personal?.removeFromService(service.id, item.id)
}
