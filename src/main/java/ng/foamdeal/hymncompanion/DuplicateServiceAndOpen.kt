/*
 * Copies a saved service in the personal library and opens the copy. The suspend call to
 * duplicateService runs first, then its result and every state holder received are forwarded
 * unchanged to openService, so callers must pass the same state objects the screen reads.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun duplicateServiceAndOpen(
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
    // If personal is null or duplicateService returns null, the chain stops here and no navigation
    // happens.
    personal?.duplicateService(service.id)?.let {
        // The returned duplicate, not the original service, goes in as the last argument.
        openService(
            selectedService, scope, selectedHymn, readerService, readerItem,
            addingToService, addingToSection, replacingItem, serviceSuggestions,
            contentReturnRoute, contentReturnHymn, contentReturnService, contentReturnItem,
            focusRequest, route, drawer, it,
        )
    }
}
