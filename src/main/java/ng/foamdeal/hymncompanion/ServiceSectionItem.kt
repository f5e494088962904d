package ng.foamdeal.hymncompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// One row of the section picker: the section and how many service items belong to it.
@Composable
internal fun LazyItemScope.ServiceSectionItem(
    sections: List<ServiceSection>,
    index: Int,
    service: ServiceList,
    onPick: (ServiceSection) -> Unit
) {
    // index must lie within sections, or this throws IndexOutOfBoundsException.
    val section = sections[index]
    // Recounted on every recomposition by scanning all service items; a section with no matching
    // items shows zero.
    val hymnCount = service.items.count { it.sectionId == section.id }
    ListItem(
        headlineContent = {
            ServiceSectionHeadline(section)
        },
        supportingContent = {
            ServiceSectionCount(hymnCount = hymnCount)
        },
        trailingContent = {
            ServiceSectionTrailing()
        },
        modifier = Modifier.clickable {
            onPick(section)
        }
    )
}
