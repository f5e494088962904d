/*
 * Adds a hymn to a service list and confirms it in a snackbar.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.material3.SnackbarHostState

suspend fun addHymnToListAndNotify(personal: PersonalLibrary?, list: ServiceList, hymnId: String, section: ServiceSection?, snackbar: SnackbarHostState) {
    personal?.addToService(list.id, hymnId, sectionId = section?.id.orEmpty())
    // The message names the section when one is given, otherwise the list.
    val target = section?.name ?: list.name
    snackbar.showSnackbar("Added to $target")
}
