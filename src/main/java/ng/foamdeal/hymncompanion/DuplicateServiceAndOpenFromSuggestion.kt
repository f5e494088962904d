/*
 * Duplicates a service and opens the result, with a body identical to duplicateServiceAndOpen. The
 * suspend duplicateService call completes before openService is called with that result plus all
 * the state holders, passed in the same order and left unchanged.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun duplicateServiceAndOpenFromSuggestion(
    personal: PersonalLibrary?,
    service: ServiceList,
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
    // A null personal library or a null duplicateService result ends the call without touching any
    // state.
    personal?.duplicateService(service.id)?.let {
        openService(
            selectedService, scope, selectedHymn, readerService, readerItem,
            addingToService, addingToSection, replacingItem, serviceSuggestions,
            contentReturnRoute, contentReturnHymn, contentReturnService, contentReturnItem,
            focusRequest, route, drawer, it,
        )
    }
}
