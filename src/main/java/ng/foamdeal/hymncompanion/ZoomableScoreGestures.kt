/*
 * Builds a pointer-input handler where double-tap toggles between unzoomed and 2.5x zoom anchored
 * at the tap, and long-press runs a callback.
 */
package ng.foamdeal.hymncompanion

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.IntSize

internal fun zoomableScoreGestures(
    scaleState: MutableFloatState,
    offsetState: MutableState<Offset>,
    viewportState: MutableState<IntSize>,
    bitmapState: State<Result<Bitmap>?>,
    longPressState: State<() -> Unit>
): PointerInputEventHandler = PointerInputEventHandler {
    // Reading longPressState.value on each press invokes whatever callback is current then, not
    // one fixed when the handler was built.
    detectTapGestures(
        onDoubleTap = { tap ->
            if (scaleState.floatValue > 1.01f) {
                // Any scale above 1.01 counts as zoomed and resets fully, while values just over 1
                // zoom in instead.
                scaleState.floatValue = 1f
                offsetState.value = Offset.Zero
            } else {
                scaleState.floatValue = 2.5f
                // Anchor double-tap zoom at the tap point: offset the content so the
                // tapped location stays put on screen.
                val cx = viewportState.value.width / 2f
                val cy = viewportState.value.height / 2f
                val center = Offset(cx, cy)
                // E.g. viewport 1000x800, tap (300,200): (500,400)-(300,200)=(200,200), times 1.5
                // gives (300,300) before clampOffset bounds it.
                offsetState.value = clampOffset(
                    bitmapState,
                    viewportState,
                    (center - tap) * (scaleState.floatValue - 1f),
                    scaleState.floatValue
                )
            }
        },
        onLongPress = { longPressState.value.invoke() }
    )
}
