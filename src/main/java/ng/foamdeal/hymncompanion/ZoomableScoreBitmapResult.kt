/*
 * Decodes a score through decodeScore with true, returning any thrown exception as a failed
 * Result.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.graphics.Bitmap

fun zoomableScoreBitmapResult(
    context: Context,
    path: String
): Result<Bitmap> = runCatching { decodeScore(context, path, true) }
