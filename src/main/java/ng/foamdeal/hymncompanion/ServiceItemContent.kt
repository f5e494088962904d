/*
 * Renders one row of a service list in a lazy list by index. It passes the item and its hymn
 * summary to ServiceHymnCard, together with drag feedback and per-row actions. Drag state is only
 * read here, never written.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

/**
 * Holds the data and callbacks shared by every row. Reading draggingId and dropIndex inside invoke
 * makes rows recompose whenever a drag changes them.
 */
class ServiceItemContent(
    private val items: List<ServiceItem>,
    private val hymns: Map<String, HymnSummary>,
    private val service: ServiceList,
    private val onPlay: (ServiceItem) -> Unit,
    private val onMove: (ServiceItem, Int) -> Unit,
    private val onEdit: (ServiceItem) -> Unit,
    private val onRemove: (ServiceItem) -> Unit,
    private val onReplace: (ServiceItem) -> Unit,
    private val draggingId: MutableState<String?>,
    private val dropIndex: MutableIntState,
) {
    @Composable
    @Suppress("ktlint:standard:function-naming", "FunctionNaming")
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // targeted is true only while a drag is active, on the row at the drop index, and never on
        // the dragged row. Each action is remembered by its inputs, and move actions are also
        // keyed by index because they target index ± 1.
        ServiceHymnCard(
            item = item,
            hymn = hymns[item.hymnId],
            index = index,
            total = service.items.size,
            modifier =
                Modifier.alpha(
                    if (draggingId.value == item.id
                    ) {
                        // Alpha 0 hides the dragged row but keeps its space in the layout.
                        0f
                    } else {
                        1f
                    },
                ),
            targeted =
                draggingId.value != null && dropIndex.intValue == index &&
                    item.id != draggingId.value,
            onPlay = remember(onPlay, item) { PlayServiceItemAction(onPlay, item) },
            onMoveUp = remember(onMove, item, index) { MoveUpServiceItemAction(onMove, item, index) },
            onMoveDown = remember(onMove, item, index) { MoveDownServiceItemAction(onMove, item, index) },
            onEdit = remember(onEdit, item) { EditServiceItemAction(onEdit, item) },
            onRemove = remember(onRemove, item) { RemoveServiceItemAction(onRemove, item) },
            onReplace = { onReplace(item) },
        )
    }
}
