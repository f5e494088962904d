/*
 * Handles the save step of the new-list dialog: it creates the list, closes the dialog, and then
 * picks a follow-up based on whether a hymn is waiting in addHymn. The long run of state holders
 * is passed unchanged to hymnAppOpenService. This code itself only reads addHymn and writes
 * createList, sectionPicker, addHymn and savingName.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Creates a list from the chosen template, then opens it, asks for a section, or adds the pending hymn to it.
suspend fun createServiceAndOpen(
    personal: PersonalLibrary?, name: String, templateId: String,
    snackbar: SnackbarHostState,
    createList: MutableState<Boolean>, addHymn: MutableState<String?>,
    sectionPicker: MutableState<String?>,
    selectedService: MutableState<String?>, scope: CoroutineScope,
    selectedHymn: MutableState<String?>, readerService: MutableState<String?>,
    readerItem: MutableState<String?>, addingToService: MutableState<String?>,
    addingToSection: MutableState<String?>, replacingItem: MutableState<String?>,
    serviceSuggestions: MutableState<Boolean>, contentReturnRoute: MutableState<String>,
    contentReturnHymn: MutableState<String?>, contentReturnService: MutableState<String?>,
    contentReturnItem: MutableState<String?>, focusRequest: MutableIntState,
    route: MutableState<String>, drawer: DrawerState,
    savingName: MutableState<Boolean>
) {
    try {
        // A null library throws here, and the finally block still clears savingName.
        val p = personal!!
        val svc = p.createService(name, templateId)
        // The dialog closes only after createService succeeds, so a failure leaves it open.
        createList.value = false
        val hymn = addHymn.value
        // With no pending hymn, the new list is opened using svc, the value createService
        // returned.
        if (hymn == null) hymnAppOpenService(selectedService, scope, selectedHymn, readerService, readerItem, addingToService, addingToSection, replacingItem, serviceSuggestions, contentReturnRoute, contentReturnHymn, contentReturnService, contentReturnItem, focusRequest, route, drawer, svc)
        else if (templateId.isNotEmpty()) sectionPicker.value = svc
        else { p.addToService(svc, hymn); addHymn.value = null; snackbar.showSnackbar("Added to $name") }
    } finally {
        // Runs on success or failure, so the saving state is always cleared.
        savingName.value = false
    }
}
