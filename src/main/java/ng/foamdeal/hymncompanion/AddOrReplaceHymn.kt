package ng.foamdeal.hymncompanion

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Adds hymn to service listId, or swaps it in when replaceId is set. Both paths end in a
 * suspending snackbar call, so the caller's coroutine waits on it.
 */
suspend fun addOrReplaceHymn(
    replaceId: String?,
    personal: PersonalLibrary?,
    listId: String,
    hymn: HymnSummary,
    snackbar: SnackbarHostState,
    sectionId: String?,
    selectedService: MutableState<String?>,
    scope: CoroutineScope,
    selectedHymn: MutableState<String?>,
    readerService: MutableState<String?>,
    readerItem: MutableState<String?>,
    addingToService: MutableState<String?>,
    addingToSection: MutableState<String?>,
    replacingItem: MutableState<String?>,
    serviceSuggestions: MutableState<Boolean>,
    contentReturnRoute: MutableState<String>,
    contentReturnHymn: MutableState<String?>,
    contentReturnService: MutableState<String?>,
    contentReturnItem: MutableState<String?>,
    focusRequest: MutableIntState,
    route: MutableState<String>,
    drawer: DrawerState,
) {
    // A null replaceId means add. Otherwise it names the service item whose hymn is swapped.
    if (replaceId == null) {
        // With a null personal library nothing is written, yet the snackbar still reports the add.
        personal?.addToService(listId, hymnId = hymn.id, sectionId = sectionId ?: "")
        snackbar.showSnackbar("${hymn.number} added to service")
    } else {
        // Swap the hymn in place on its service and go straight to viewing the updated service.
        personal?.replaceHymn(listId, replaceId, hymn.id)
        openService(
            selectedService = selectedService, scope = scope, selectedHymn = selectedHymn,
            readerService = readerService, readerItem = readerItem, addingToService = addingToService,
            addingToSection = addingToSection, replacingItem = replacingItem, serviceSuggestions = serviceSuggestions,
            contentReturnRoute = contentReturnRoute, contentReturnHymn = contentReturnHymn,
            contentReturnService = contentReturnService, contentReturnItem = contentReturnItem,
            focusRequest = focusRequest, route = route, drawer = drawer, listId = listId,
        )
        // showSnackbar suspends until dismissed, so it runs after openService to keep it from
        // delaying navigation.
        snackbar.showSnackbar("Hymn replaced")
    }
}
