package ng.foamdeal.hymncompanion

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

internal suspend fun AwaitPointerEventScope.zoomAndPanGestures(
    scaleState: MutableFloatState,
    viewportState: MutableState<IntSize>,
    offsetState: MutableState<Offset>,
    bitmapState: State<Result<Bitmap>?>
) {
    // requireUnconsumed = false starts tracking even if another detector already consumed the
    // down.
    awaitFirstDown(requireUnconsumed = false)
    var isMultiTouch = false
    do {
        val event = awaitPointerEvent()
        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        val pressedCount = event.changes.count { it.pressed }
        // Only treat it as a multi-touch gesture once there are 2+ pointers or we're
        // already zoomed; after that it stays one until all pointers are released.
        if (pressedCount > 1 || scaleState.floatValue > 1.01f) {
            isMultiTouch = true
        }
        if (isMultiTouch) {
            val oldScale = scaleState.floatValue
            // Scale stays within 1..6, so zooming out below the fitted size is never possible.
            val newScale = (oldScale * zoom).coerceIn(1f, 6f)
            val centroid = event.calculateCentroid(useCurrent = false)
            // Anchor pinch zoom at the finger midpoint. Scale the existing offset around the
            // centroid by the scale ratio so the content under the centroid stays pinned.
            val center = Offset(viewportState.value.width / 2f, viewportState.value.height / 2f)
            val centroidRel = centroid - center
            // For example, old scale 2 and new scale 4, with offset (100,0) and centroidRel
            // (50,0), gives (50,0) * 2 + (50,0) = (150,0).
            val compensated = (offsetState.value - centroidRel) * (newScale / oldScale) + centroidRel
            val newOffset = compensated + pan

            scaleState.floatValue = newScale
            // A non-finite centroid would make the offset non-finite, so the offset is kept while
            // the scale still updates.
            if (centroid.isFinite) {
                // Clamp on every frame so the image can never be flung off-screen.
                offsetState.value = clampOffset(bitmapState, viewportState, newOffset, newScale)
            }
            // Consume the pressed pointers so other gesture detectors don't see them.
            event.changes.forEach {
                if (it.pressed) it.consume()
            }
        }
    } while (event.changes.any { it.pressed })
}
