package ng.foamdeal.hymncompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class GuidedServiceItemContent(

private val items: List<Any?>,

private val members: List<ServiceItem>,

private val hymns: Map<String, HymnSummary>,

private val onPlay: (ServiceItem) -> Unit,

private val onMove: (ServiceItem, Int) -> Unit,

private val service: ServiceList,

private val onEdit: (ServiceItem) -> Unit,

private val onRemove: (ServiceItem) -> Unit,

private val onReplace: (ServiceItem) -> Unit,

) {

@Composable
operator fun invoke(
    scope: LazyItemScope,
    index: Int,
) {
    // Throws if the entry at index is not a ServiceItem.
    val raw = items[index] as ServiceItem
    // Position within members, not items, so numbering and neighbours follow members only.
    val displayIndex = members.indexOf(raw)
    // The card gets a copy with a blank section label (the section header names it), while every
    // callback receives raw.
    val item = raw.copy(section = "")
    ServiceHymnCard(
        item = item,
        hymn = hymns[raw.hymnId],
        index = displayIndex,
        total = members.size,
        onPlay = { onPlay(raw) },
        // Neighbours are looked up in members, but the move target is their position in the whole service.
        onMoveUp = { onMove(raw, service.items.indexOf(members[displayIndex - 1])) },
        // A next member exists only when displayIndex < total - 1; with 3 members, index 2 has
        // none.
        onMoveDown = { onMove(raw, service.items.indexOf(members[displayIndex + 1])) },
        onEdit = { onEdit(raw) },
        onRemove = { onRemove(raw) },
        onReplace = { onReplace(raw) },
    )
}
}
