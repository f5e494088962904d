/*
 * Builds a String callback that hands each chosen category to browseCategory, along with the
 * shared state holders captured when the callback was made.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing runs when the handler is built, and each call of the returned lambda makes one
 * browseCategory call. The MutableState objects, scope and drawer are captured as references, so a
 * later call works on whatever values they hold at that moment.
 */
fun browseCategoryHandler(
    categorySelection: MutableState<String?>,
    query: MutableState<String>,
    filter: MutableState<String>,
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
): (String) -> Unit = { category ->
    browseCategory(
        categorySelection = categorySelection, query = query, filter = filter, scope = scope,
        selectedHymn = selectedHymn, readerService = readerService, readerItem = readerItem,
        addingToService = addingToService, addingToSection = addingToSection,
        replacingItem = replacingItem, serviceSuggestions = serviceSuggestions,
        contentReturnRoute = contentReturnRoute, contentReturnHymn = contentReturnHymn,
        contentReturnService = contentReturnService, contentReturnItem = contentReturnItem,
        focusRequest = focusRequest, route = route, drawer = drawer, category = category,
    )
}
