package ng.foamdeal.hymncompanion

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

// Consumes leftover vertical scroll and fling so they don't move the enclosing sheet.
object SheetContentScrollBoundary : NestedScrollConnection {
    /**
     * Reports all leftover vertical velocity as consumed, so the sheet never flings; horizontal
     * passes on.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = Velocity(0f, available.y)
    /**
     * Same rule for drag offsets.
     */
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset = Offset(0f, available.y)
}
