/*
 * Builds the list behind the library, favourites and recently opened routes in stages. First the
 * personal and audio state flows are collected. Then produceState starts with all of ready.hymns
 * as its initial value and replaces it with the searchHymns result once that returns. That result
 * is narrowed by route, by category, by the audio chip and, with suggestions on, by the section
 * being filled. The callbacks passed to LibraryScreen write to nav's holders, so their changes
 * come back through this function on the next composition. Adding a hymn runs addOrReplaceHymn in
 * a coroutine on nav.scope.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * The library, favourites and recently opened routes (the collection is the route). Search results
 * are narrowed by the chosen categories, the audio chip and, while adding to a service section,
 * by the section's categories.
 */
@Composable
fun LibraryRoute(nav: HymnNav, ready: ReadyLibrary) {
    // Read here during composition because the audio refresh callback runs later in a coroutine,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    val personal by ready.personal.state.collectAsState()
    val audioState by AudioLibrary.state.collectAsState()
    val catalogue = ready.repository.categories
    val collection = nav.route.value
    // The search runs again whenever the query changes.
    val found by produceState(ready.hymns, nav.query.value) { value = searchHymns(ready, nav.query) }
    // categorySelection holds comma-separated category ids.
    val selected = nav.categorySelection.value?.split(',')?.toSet().orEmpty()
    val serviceId = nav.addingToService.value
    // service is null when no service is being filled or its id is no longer in the personal
    // library; section is null unless both ids resolve.
    val service = personal.services.find { it.id == serviceId }
    val section = service?.sections?.find { it.id == nav.addingToSection.value }
    // Favourites keep the search order. Recent follows personal.recents order instead and drops
    // entries the search did not return, so a recent hymn that fails the query disappears.
    val hymns = when (collection) {
        "favorites" -> found.filter { it.id in personal.favorites }
        "recent" -> found.associateBy { it.id }.let { byId -> personal.recents.mapNotNull { byId[it.hymnId] } }
        else -> found
    }.filter {
        // The audio clause applies only while the filter is "audio", and the section clause only
        // with suggestions on and a section found, so a missing section never hides hymns.
        catalogue.matches(it, selected) &&
            (nav.filter.value != "audio" || it.id in audioState.hymns) &&
            (!nav.serviceSuggestions.value || section == null || catalogue.matches(it, section.categoryIds))
    }
    // Leaves the query and the audio filter as they are, and lifts only the suggestion and
    // category narrowing.
    val browseAll = { nav.serviceSuggestions.value = false; nav.categorySelection.value = null }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ nav.scope.launch { nav.drawer.open() } }) { Icon(Icons.Rounded.Menu, "Open menu") }
            Text(
                when (collection) { "favorites" -> "Favorites"; "recent" -> "Recently opened"; else -> "Hymn library" },
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // onAddHymn and onDoneAdding are null unless a service is being filled, so outside that
        // mode LibraryScreen receives no adding callbacks.
        LibraryScreen(
            hymns = hymns,
            favorites = personal.favorites,
            query = nav.query.value,
            onQueryChange = { nav.query.value = it },
            filter = nav.filter.value,
            onFilterChange = { nav.filter.value = it },
            focusRequest = nav.focusRequest.intValue,
            onOpen = { nav.openHymn(it.id) },
            addToServiceName = service?.name,
            onAddHymn = if (service == null) null else ({ hymn ->
                nav.scope.launch {
                    // replacingItem and addingToSection are read when the coroutine runs, while
                    // service.id comes from the service found during composition.
                    addOrReplaceHymn(
                        nav.replacingItem.value, ready.personal, service.id, hymn, nav.snackbar, nav.addingToSection.value,
                        nav.selectedService, nav.scope, nav.selectedHymn, nav.readerService, nav.readerItem,
                        nav.addingToService, nav.addingToSection, nav.replacingItem, nav.serviceSuggestions,
                        nav.contentReturnRoute, nav.contentReturnHymn, nav.contentReturnService, nav.contentReturnItem,
                        nav.focusRequest, nav.route, nav.drawer,
                    )
                }
            }),
            categoryLabel = selected.mapNotNull { catalogue.byId[it]?.name }.joinToString(", ").takeIf { it.isNotEmpty() },
            onCategories = { nav.route.value = "categories" },
            onClearCategories = { nav.categorySelection.value = null },
            sectionName = section?.name,
            suggesting = nav.serviceSuggestions.value,
            replacing = nav.replacingItem.value != null,
            onSuggestions = { nav.serviceSuggestions.value = !nav.serviceSuggestions.value },
            onBrowseAll = browseAll,
            addedHymnIds = service?.items?.map { it.hymnId }?.toSet().orEmpty(),
            onFocusConsumed = { nav.focusRequest.intValue = 0 },
            onBrowseLibrary = {
                nav.query.value = ""
                nav.filter.value = "all"
                browseAll()
                if (collection != "library") nav.navigate("library")
            },
            onDoneAdding = if (service == null) null else ({ nav.openService(service.id) }),
            collection = collection,
            audioState = audioState,
            onRefreshAudio = { nav.scope.launch { refreshAudioAction(context) } },
        )
    }
}
