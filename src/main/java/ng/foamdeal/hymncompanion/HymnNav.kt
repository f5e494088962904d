package ng.foamdeal.hymncompanion

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The navigation state HymnApp holds: one route at a time plus the selections the screens and
 * their helpers read and write.
 */
class HymnNav(val scope: CoroutineScope, val drawer: DrawerState, val snackbar: SnackbarHostState) {
    /** home, library, favorites, recent, categories, reader, services, service, content, settings. */
    val route: MutableState<String> = mutableStateOf("home")
    val selectedHymn: MutableState<String?> = mutableStateOf(null)
    val selectedService: MutableState<String?> = mutableStateOf(null)
    val readerService: MutableState<String?> = mutableStateOf(null)
    val readerItem: MutableState<String?> = mutableStateOf(null)
    val addingToService: MutableState<String?> = mutableStateOf(null)
    val addingToSection: MutableState<String?> = mutableStateOf(null)
    val replacingItem: MutableState<String?> = mutableStateOf(null)
    val serviceSuggestions: MutableState<Boolean> = mutableStateOf(false)
    val contentReturnRoute: MutableState<String> = mutableStateOf("home")
    val contentReturnHymn: MutableState<String?> = mutableStateOf(null)
    val contentReturnService: MutableState<String?> = mutableStateOf(null)
    val contentReturnItem: MutableState<String?> = mutableStateOf(null)
    val focusRequest: MutableIntState = mutableIntStateOf(0)
    val query: MutableState<String> = mutableStateOf("")
    val filter: MutableState<String> = mutableStateOf("all")
    val categorySelection: MutableState<String?> = mutableStateOf(null)
    /** A hymn id waiting to be added to a list chosen in the list picker. */
    val addHymn: MutableState<String?> = mutableStateOf(null)
    /** A service id whose section is being chosen for addHymn. */
    val sectionPicker: MutableState<String?> = mutableStateOf(null)
    val createList: MutableState<Boolean> = mutableStateOf(false)
    val savingName: MutableState<Boolean> = mutableStateOf(false)

    private val holders: List<MutableState<*>> = listOf(
        route, selectedHymn, selectedService, readerService, readerItem, addingToService, addingToSection, replacingItem,
        serviceSuggestions, contentReturnRoute, contentReturnHymn, contentReturnService, contentReturnItem, focusRequest,
        query, filter, categorySelection, addHymn, sectionPicker, createList, savingName,
    )

    companion object {
        /** Saves the holders' values, so a recreated activity shows the same route with the same context. */
        fun saver(scope: CoroutineScope, drawer: DrawerState, snackbar: SnackbarHostState) = listSaver<HymnNav, Any?>(
            save = { nav -> nav.holders.map { it.value } },
            restore = { values ->
                HymnNav(scope, drawer, snackbar).apply {
                    @Suppress("UNCHECKED_CAST")
                    holders.zip(values).forEach { (holder, value) -> (holder as MutableState<Any?>).value = value }
                }
            },
        )
    }
}

/** Opens a service list and leaves any reader or adding context. */
fun openService(
    selectedService: MutableState<String?>, scope: CoroutineScope, selectedHymn: MutableState<String?>,
    readerService: MutableState<String?>, readerItem: MutableState<String?>,
    addingToService: MutableState<String?>, addingToSection: MutableState<String?>,
    replacingItem: MutableState<String?>, serviceSuggestions: MutableState<Boolean>,
    contentReturnRoute: MutableState<String>, contentReturnHymn: MutableState<String?>,
    contentReturnService: MutableState<String?>, contentReturnItem: MutableState<String?>,
    focusRequest: MutableIntState, route: MutableState<String>, drawer: DrawerState, listId: String,
) {
    selectedService.value = listId
    selectedHymn.value = null
    readerService.value = null
    readerItem.value = null
    addingToService.value = null
    addingToSection.value = null
    replacingItem.value = null
    serviceSuggestions.value = false
    contentReturnRoute.value = "home"
    contentReturnHymn.value = null
    contentReturnService.value = null
    contentReturnItem.value = null
    focusRequest.intValue = 0
    route.value = "service"
    scope.launch { closeDrawer(drawer) }
}

fun hymnAppOpenService(
    selectedService: MutableState<String?>, scope: CoroutineScope, selectedHymn: MutableState<String?>,
    readerService: MutableState<String?>, readerItem: MutableState<String?>,
    addingToService: MutableState<String?>, addingToSection: MutableState<String?>,
    replacingItem: MutableState<String?>, serviceSuggestions: MutableState<Boolean>,
    contentReturnRoute: MutableState<String>, contentReturnHymn: MutableState<String?>,
    contentReturnService: MutableState<String?>, contentReturnItem: MutableState<String?>,
    focusRequest: MutableIntState, route: MutableState<String>, drawer: DrawerState, listId: String,
) = openService(
    selectedService, scope, selectedHymn, readerService, readerItem, addingToService, addingToSection,
    replacingItem, serviceSuggestions, contentReturnRoute, contentReturnHymn, contentReturnService,
    contentReturnItem, focusRequest, route, drawer, listId,
)

/** openService with the holders of [nav]. */
fun HymnNav.openService(listId: String) = openService(
    selectedService, scope, selectedHymn, readerService, readerItem, addingToService, addingToSection,
    replacingItem, serviceSuggestions, contentReturnRoute, contentReturnHymn, contentReturnService,
    contentReturnItem, focusRequest, route, drawer, listId,
)

/** Opens a hymn in the reader, optionally as an item of a service. */
fun HymnNav.openHymn(hymnId: String, serviceId: String? = null, itemId: String? = null) {
    selectedHymn.value = hymnId
    readerService.value = serviceId
    readerItem.value = itemId
    route.value = "reader"
    scope.launch { closeDrawer(drawer) }
}

/** Opens a top-level route from the drawer or a card, leaving reader and adding context. */
fun HymnNav.navigate(target: String) {
    addingToService.value = null
    addingToSection.value = null
    replacingItem.value = null
    serviceSuggestions.value = false
    route.value = target
    scope.launch { closeDrawer(drawer) }
}

/** Opens the sheet music manager and remembers where to return. */
fun HymnNav.openContent() {
    contentReturnRoute.value = route.value
    contentReturnHymn.value = selectedHymn.value
    contentReturnService.value = selectedService.value
    contentReturnItem.value = readerItem.value
    route.value = "content"
    scope.launch { closeDrawer(drawer) }
}

/** Returns from the sheet music manager to the screen that opened it. */
fun HymnNav.closeContent() {
    selectedHymn.value = contentReturnHymn.value
    selectedService.value = contentReturnService.value
    readerItem.value = contentReturnItem.value
    route.value = contentReturnRoute.value
}
