/*
 * Shows the catalogue's groups, each followed by its categories, marks the categories whose id is
 * in nav.categorySelection, and passes a tapped category's id to a handler built from nav's
 * holders. The selection is one comma-separated string of ids. This screen and LibraryRoute both
 * split it on commas, so they read the same shared value. browseCategory writes that string: it
 * appends an id, resets the search, reader and content-return holders, switches the route to
 * library and then closes the drawer.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The categories screen: CategoryCatalogue's groups with their categories. Choosing one adds it to
 * the library's chosen categories and shows the library; Clear removes every chosen one.
 */
@Composable
fun CategoriesRoute(nav: HymnNav, ready: ReadyLibrary) {
    val catalogue = ready.repository.categories
    // A null selection gives an empty list, which hides the chosen-categories row and the hint
    // below.
    val selected = nav.categorySelection.value?.split(',').orEmpty()
    // Keyed on nav, the handler is built once per HymnNav and reused across recompositions; it is
    // given the holders themselves, not their current values.
    val browse = remember(nav) {
        browseCategoryHandler(
            nav.categorySelection, nav.query, nav.filter, nav.scope, nav.selectedHymn, nav.readerService,
            nav.readerItem, nav.addingToService, nav.addingToSection, nav.replacingItem, nav.serviceSuggestions,
            nav.contentReturnRoute, nav.contentReturnHymn, nav.contentReturnService, nav.contentReturnItem,
            nav.focusRequest, nav.route, nav.drawer,
        )
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // DrawerState.open suspends while the drawer animates, so it is launched on nav.scope
            // instead of being called directly from the click.
            IconButton({ nav.scope.launch { nav.drawer.open() } }) { Icon(Icons.Rounded.Menu, "Open menu") }
            Text("Categories", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Closing only switches the route, so the selection stays and the library is still
            // filtered by it. The label sits on the button's semantics because HymnIcon draws with
            // no content description.
            IconButton(
                { nav.route.value = "library" },
                Modifier.semantics { contentDescription = "Close" },
                content = HymnCategoriesSingletons.closeIcon,
            )
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 16.dp)) {
            item(content = HymnCategoriesSingletons.introHeader)
            if (selected.isNotEmpty()) {
                item {
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Ids that catalogue.byId does not know are dropped by mapNotNull. A
                        // stored "a,x" where only a exists shows only a's name.
                        Text(
                            selected.mapNotNull { catalogue.byId[it]?.name }.joinToString(", "),
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Setting null makes selected empty on the next composition, which removes
                        // this row and the hint item together.
                        TextButton({ nav.categorySelection.value = null }, content = HymnCategoriesSingletons.clearButtonLabel)
                    }
                }
                item(content = HymnCategoriesSingletons.relatedCategoriesHint)
            }
            // Each group adds a header item, then the categories whose group equals its id, in
            // catalogue.categories order. A category whose group matches no group id is never
            // listed.
            catalogue.groups.forEach { group ->
                item {
                    Column(Modifier.padding(top = 20.dp, bottom = 4.dp)) {
                        Text(group.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        Text(group.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                items(catalogue.categories.filter { it.group == group.id }) { category ->
                    val chosen = category.id in selected
                    ListItem(
                        headlineContent = { Text(category.name) },
                        supportingContent = { Text(category.description) },
                        trailingContent = if (chosen) ({ HymnIcon(AppIcon.Check, tint = MaterialTheme.colorScheme.primary) }) else null,
                        colors = ListItemDefaults.colors(
                            containerColor = if (chosen) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
                        ),
                        modifier = Modifier.clickable { browse(category.id) },
                    )
                }
            }
            item(content = HymnCategoriesSingletons.categoryUsageNote)
        }
    }
}

/**
 * Adds category to the comma-separated categorySelection (once), starts a fresh search with every
 * hymn, leaves the reader and content context as openService does, and shows the library, still
 * adding to a service if it was.
 */
fun browseCategory(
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
    category: String,
) {
    // distinct keeps first occurrences, so repeating a tap changes nothing. For example, null plus
    // "c" gives "c", "a,b" plus "c" gives "a,b,c", and "a,b" plus "a" stays "a,b".
    categorySelection.value = (categorySelection.value?.split(',').orEmpty() + category).distinct().joinToString(",")
    // Clearing the query and resetting the filter to "all" stops the library's earlier search text
    // and audio chip from narrowing the list.
    query.value = ""
    filter.value = "all"
    selectedHymn.value = null
    readerService.value = null
    readerItem.value = null
    contentReturnRoute.value = "home"
    contentReturnHymn.value = null
    contentReturnService.value = null
    contentReturnItem.value = null
    // 0 is the value LibraryRoute's onFocusConsumed writes back, so no focus request carries into
    // the library.
    focusRequest.intValue = 0
    route.value = "library"
    // Only the drawer close runs in a coroutine on scope, so the function returns with the route
    // already set while the drawer may still be closing.
    scope.launch { closeDrawer(drawer) }
}
