/*
 * Moves a service section to a new position by id; a null library does nothing.
 */
package ng.foamdeal.hymncompanion

suspend fun moveServiceSection(personal: PersonalLibrary?, service: ServiceList, section: ServiceSection, position: Int) {
    personal?.moveSection(service.id, section.id, position)
}
