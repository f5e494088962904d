/*
 * Implements long-press drag reordering of hymn rows in a lazy list. Drag start finds the visible
 * row under the pointer whose key starts with "hymn:", stores its id, top and height, and seeds
 * dropIndex with its current position. Each movement then shifts the stored top and calls
 * updateDropTarget, and drag end calls move only for a valid drop index that differs from the
 * item's position. The caller owns every state holder, and both end and cancel reset draggingId to
 * null and dropIndex to -1.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragPointerHandler(
    private val listState: LazyListState,
    private val draggingId: MutableState<String?>,
    private val dragTop: MutableFloatState,
    private val dragHeight: MutableIntState,
    private val currentItems: State<List<ServiceItem>>,
    private val dropIndex: MutableIntState,
    private val move: State<(ServiceItem, Int) -> Unit>,
) : PointerInputEventHandler {
    @Suppress("ktlint:standard:no-blank-line-before-rbrace")
    override suspend fun PointerInputScope.invoke() {
        val onDragStart = { offset: Offset ->
            // Pick the visible hymn row under the touch point
            val hit =
                listState.layoutInfo.visibleItemsInfo.firstOrNull {
                    // Both ends of the range are inclusive, so a y exactly on the border between
                    // two rows picks the earlier row.
                    offset.y.toInt() in it.offset..(it.offset + it.size) && it.key.toString().startsWith("hymn:")
                }
            if (hit != null) {
                draggingId.value = hit.key.toString().removePrefix("hymn:")
                dragTop.floatValue = hit.offset.toFloat()
                dragHeight.intValue = hit.size
                // Starting at the row's own index means that a release without reaching another
                // row leaves old equal to dropIndex, so no move is made.
                dropIndex.intValue =
                    currentItems.value.indexOfFirst {
                        it.id ==
                            draggingId.value
                    }
            }
        }
        val onDragEnd: () -> Unit = {
            val items = currentItems.value
            val dragged = items.firstOrNull { it.id == draggingId.value }
            val old = items.indexOfFirst { it.id == draggingId.value }
            if (dragged != null &&
                dropIndex.intValue in items.indices &&
                old != dropIndex.intValue
            ) {
                move.value(dragged, dropIndex.intValue)
            }
            draggingId.value = null
            dropIndex.intValue = -1
        }
        val onDragCancel: () -> Unit = { draggingId.value = null
            dropIndex.intValue = -1
        }
        val onDrag = { change: PointerInputChange, offset: Offset ->
            if (draggingId.value != null) {
                change.consume()
                // Adds each vertical delta to the stored top. For example, a top of 120 followed
                // by drags of 10 and -4 gives 126.
                dragTop.floatValue = dragTop.floatValue + offset.y
                updateDropTarget(listState, dragTop, dragHeight, currentItems, dropIndex)
            }
        }
        detectDragGesturesAfterLongPress(onDragStart, onDragEnd, onDragCancel, onDrag)
    }
}
