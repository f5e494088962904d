/*
 * Draws one entry of a lazy list as a clickable row showing a service list's name, its section
 * count and a list icon. A tap passes the list together with the picker state, add-hymn state,
 * personal library, snackbar and coroutine scope to pickListForHymn.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.ListPickerRow(
    items: List<*>,
    index: Int,
    sectionPicker: MutableState<String?>,
    addHymn: MutableState<String?>,
    coroutineScope: CoroutineScope,
    personal: PersonalLibrary,
    snackbar: SnackbarHostState,
) {
    // items is untyped, so this cast throws if the entry at index is not a ServiceList.
    val list = items[index] as ServiceList
    ListItem(
        headlineContent = {
            Text(list.name)
        },
        modifier = Modifier.clickable {
            pickListForHymn(
                list,
                sectionPicker,
                addHymn,
                personal,
                snackbar,
                coroutineScope,
            )
        },
        supportingContent = {
            Text("${list.sections.size} sections")
        },
        leadingContent = {
            Icon(Icons.Default.List, contentDescription = null)
        },
    )
}
