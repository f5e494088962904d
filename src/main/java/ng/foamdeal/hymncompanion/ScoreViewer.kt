/*
 * Shows stored sheet-music pages as images, inline as downsampled previews or full size in a
 * zoomable full-screen reader. decodeScore turns a path into a Bitmap and caches previews in an
 * LRU cache; full-size decodes are not cached. ScoreImage and ZoomableScore each re-check
 * availability on every ScoreContent revision and ask ScoreContent to ensure the page whenever the
 * path or download mode changes. They decode off the main thread and show ScorePagePlaceholder
 * until a bitmap exists; it reads the same ScoreContent state to show progress, errors and a retry
 * or download button. clampOffset keeps the zoomed page's pan inside its edges, and ScoreViewer
 * hosts ZoomableScore in a full-screen dialog.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min

// Keep up to 24 MB of decoded (downsampled) scores in memory.
private val previewCache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
    // Entries are weighed by byte count, so the limit counts bytes rather than entries; an RGB_565
    // preview of 1000×1400 costs 2,800,000 bytes.
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}

/**
 * Previews (fullSize false) are read from and stored in previewCache under their path, while
 * full-size decodes always read the stream and are never cached; an unreadable stream throws,
 * which both callers catch with runCatching.
 */
internal fun decodeScore(context: Context, path: String, fullSize: Boolean): Bitmap {
    if (!fullSize) {
        // A cache hit returns before the file is opened.
        previewCache[path]?.let { return it }
    }
    val opts = BitmapFactory.Options().apply {
        // RGB_565 stores two bytes per pixel instead of four and drops the alpha channel.
        inPreferredConfig = Bitmap.Config.RGB_565
        // A sample size of 2 halves each dimension, so a 2000×2800 page decodes as 1000×1400, a
        // quarter of the pixels.
        inSampleSize = if (fullSize) 1 else 2
    }
    // decodeStream returns null for data it cannot read, which error() turns into an
    // IllegalStateException; use closes the stream either way, and only successful preview decodes
    // reach the cache.
    return (ScoreContent.open(context, path).use { BitmapFactory.decodeStream(it, null, opts) }
        ?: error("Could not read score"))
        .also { if (!fullSize) previewCache.put(path, it) }
}

// A page that isn't on disk yet is requested in the background; a placeholder
// shows its state meanwhile.
@Composable
fun ScoreImage(
    path: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    // The application context, not the Activity, is what ScoreContent and the IO decode receive.
    val context = LocalContext.current.applicationContext
    // Collecting the state recomposes on revision and mode changes, which key the availability
    // check and the fetch effect.
    val state by ScoreContent.state.collectAsState()
    // Re-checked whenever the content revision changes, so a newly saved page shows up in place.
    val available = remember(state.revision, path) { ScoreContent.hasScore(context, path) }
    // Keyed on path, so it restarts at 0 for a new page; bumping it restarts the decode below.
    var retryIndex by remember(path) { mutableIntStateOf(0) }
    // Re-runs when the download mode changes.
    LaunchedEffect(path, state.mode) {
        ScoreContent.startEnsurePage(context, path)
    }
    // Any change of path, availability or retryIndex cancels the running decode and starts again;
    // null means both 'not on disk' and 'still decoding', and the placeholder covers both.
    val result by produceState<Result<Bitmap>?>(initialValue = null, path, available, retryIndex) {
        // Clearing first keeps the previous page's bitmap from showing during a retry or path
        // change.
        value = null
        if (available) {
            // runCatching turns a decode exception into a failed Result, which the placeholder
            // shows as decodeFailed instead of the composition crashing.
            value = withContext(Dispatchers.IO) { runCatching { decodeScore(context, path, false) } }
        }
    }
    val bitmap = result?.getOrNull()

    // The box takes the page's aspect ratio once decoded (1000×1400 gives 0.714) and 4:3 before
    // that.
    Box(
        modifier = modifier
            .aspectRatio(bitmap?.let { it.width.toFloat() / it.height } ?: (4f / 3f))
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } ?: ScorePagePlaceholder(path, available, result?.isFailure == true) {
            // This retry only re-decodes the file on disk; it does not fetch again.
            retryIndex++
        }
    }
}

// Shown wherever sheet music should be but can't be displayed yet. A fetch or
// decode that fails shows a message and a control that retries instead of an
// endless spinner.
@Composable
private fun ScorePagePlaceholder(
    path: String,
    available: Boolean,
    decodeFailed: Boolean,
    onDecodeRetry: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val state by ScoreContent.state.collectAsState()
    val page = ScoreContent.pages.collectAsState().value[path]
    val paused = page?.phase == ScorePagePhase.PAUSED
    // Failed covers a page whose own fetch failed and a ScoreContent that never initialized but
    // holds an error.
    val failed = page?.phase == ScorePagePhase.FAILED ||
        (!state.initialized && state.error != null)
    // In manual mode a page that isn't being fetched needs a button to start it.
    val unsavedInManualMode = state.mode == ScoreDownloadMode.MANUAL &&
        page?.phase != ScorePagePhase.DOWNLOADING &&
        page?.phase != ScorePagePhase.QUEUED
    // In manual mode an idle, unsaved page gets the button instead of a spinner, unless the file
    // is already on disk and only decoding; e.g. manual mode, no page entry, available true still
    // spins.
    val downloading = !decodeFailed && !failed && !paused && (!unsavedInManualMode || available)
    val progress = page?.progress
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (downloading) {
            // Progress is determinate only while fetching with a known fraction; decoding has no
            // progress, so it spins.
            if (!available && progress != null) {
                CircularProgressIndicator(progress = { progress }, color = Color(0xFF263B31))
            } else {
                CircularProgressIndicator(color = Color(0xFF263B31))
            }
        }
        Text(
            text = when {
                // Order decides the label: a decode failure wins, then availability, so a page
                // already on disk never reads as failed or paused; progress 0.999 reads 99%
                // because toInt truncates.
                decodeFailed -> "This score could not be opened"
                // The page is on disk and being decoded.
                available -> "Opening score…"
                failed -> "This page couldn’t download"
                paused -> "Download paused"
                unsavedInManualMode -> "This page isn’t saved yet"
                progress != null -> "Downloading score · ${(progress * 100).toInt()}%"
                else -> "Getting this score…"
            },
            color = Color(0xFF263B31),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (failed) {
            // Detail prefers the page's own error, then the global one, then a generic hint.
            Text(
                text = page?.error ?: state.error ?: "Check your connection and try again.",
                color = Color(0xFF263B31),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The button appears exactly when the spinner does not; a decode failure re-decodes
        // through the callback, anything else calls startEnsurePage with true.
        if (!downloading) {
            Button(onClick = {
                if (decodeFailed) onDecodeRetry() else ScoreContent.startEnsurePage(context, path, true)
            }) {
                // A failure (a decode failure too) or pause overrides the manual-mode label, so the
                // button reads Retry or Resume in those states.
                Text(if (unsavedInManualMode && !decodeFailed && !failed && !paused) "Download page" else if (paused) "Resume" else "Retry")
            }
        } else if (!available) {
            // Shown under the spinner only while the page is not yet on disk.
            Text(
                text = "Saved automatically for offline use",
                color = Color(0xFF263B31),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Pinch to zoom, double-tap to zoom in/out, then pan the enlarged sheet. */
@Composable
fun ZoomableScore(
    path: String,
    description: String,
    modifier: Modifier = Modifier,
    onLongPress: () -> Unit = {},
    onZoomChanged: (zoomed: Boolean) -> Unit = {},
) {
    val context = LocalContext.current.applicationContext
    val state by ScoreContent.state.collectAsState()
    // Re-checked whenever the content revision changes, so a newly saved page shows up in place.
    val available = remember(state.revision, path) { ScoreContent.hasScore(context, path) }
    var retryIndex by remember(path) { mutableIntStateOf(0) }
    LaunchedEffect(path, state.mode) {
        ScoreContent.startEnsurePage(context, path)
    }
    // Full-size decode, uncached, so each new composition or retry reads the file again.
    val resultState = produceState<Result<Bitmap>?>(null, path, available, retryIndex) {
        value = null
        if (available) {
            value = withContext(Dispatchers.IO) { runCatching { decodeScore(context, path, true) } }
        }
    }
    // resultState stays a State object so clampOffset, called from long-running gesture blocks,
    // reads the current bitmap rather than one captured when pointerInput(path) started.
    val result by resultState
    // Scale survives configuration changes but offset does not; the LaunchedEffect below re-clamps the
    // offset against the new viewport.
    var scale by rememberSaveable(path) { mutableFloatStateOf(1f) }
    // Keyed on path, so a new page starts unpanned.
    var offset by remember(path) { mutableStateOf(Offset.Zero) }
    // Passed as State for the same reason as resultState; not keyed on path because the size
    // belongs to the layout.
    val viewportState = remember { mutableStateOf(IntSize.Zero) }
    var viewportSize by viewportState
    // The pointerInput(path) blocks outlive recompositions, so they call the latest callbacks
    // through these.
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnZoomChanged by rememberUpdatedState(onZoomChanged)

    // The allowed pan depends on both viewport and bitmap size, so a rotation or a newly decoded
    // page re-clamps the offset.
    LaunchedEffect(viewportSize, result) {
        offset = clampOffset(resultState, viewportState, offset, scale)
    }
    // Keyed on the boolean, so the callback fires when the 1.01 threshold is crossed, not on every
    // scale change; scales up to 1.01 count as unzoomed.
    LaunchedEffect(scale > 1.01f) { currentOnZoomChanged(scale > 1.01f) }

    Box(
        modifier = modifier
            .background(Color.White)
            .clipToBounds()
            .onSizeChanged { viewportSize = it }
            .pointerInput(path) {
                detectTapGestures(
                    onLongPress = { currentOnLongPress() },
                    onDoubleTap = { tap ->
                        if (scale > 1.01f) {
                            // Double-tap while zoomed returns to the whole page.
                            scale = 1f
                            offset = Offset.Zero
                        } else {
                            scale = 2.5f
                            // The offset is the tap's distance from the centre reversed: in a
                            // 1000×800 viewport a tap at (700,300) gives (-200,100) before
                            // clamping, moving the tapped area toward the middle.
                            val x = tap.x - viewportSize.width / 2f
                            val y = tap.y - viewportSize.height / 2f
                            offset = clampOffset(resultState, viewportState, Offset(-x, -y), scale)
                        }
                    },
                )
            }
            .pointerInput(path) {
                awaitEachGesture {
                    // requireUnconsumed false lets this tracker start even when the tap detector
                    // has consumed the down.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoom = event.calculateZoom()
                        val pan = event.calculatePan()
                        // Only pinches, or drags while zoomed, are handled; at scale 1 a
                        // single-finger drag is left unconsumed for other handlers.
                        if (zoom != 1f || (scale > 1.01f && pan != Offset.Zero)) {
                            // E.g. scale 4 with zoom 1.5 gives 6, held at 5.
                            scale = (scale * zoom).coerceIn(1f, 5f)
                            offset = clampOffset(resultState, viewportState, offset + pan, scale)
                            event.changes.forEach {
                                // Consuming the moved changes stops other handlers from also
                                // acting on this pinch or pan.
                                if (it.positionChanged()) it.consume()
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = result?.getOrNull()
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = description,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // graphicsLayer scales about the layer's centre by default and applies
                        // this in drawing, so zoom and pan cause no relayout.
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    },
                contentScale = ContentScale.Fit,
            )
        } ?: ScorePagePlaceholder(path, available, result?.isFailure == true) { retryIndex++ }
    }
}

// Limits the pan so the zoomed sheet never moves past its own edges.
internal fun clampOffset(bitmapState: State<Result<Bitmap>?>, viewportState: State<IntSize>, offset: Offset, scale: Float): Offset {
    val bitmap = bitmapState.value?.getOrNull()
    val viewport = viewportState.value
    // This is the ContentScale.Fit factor, the smaller of the width and height ratios.
    val imageScale = bitmap?.let {
        min(viewport.width / it.width.toFloat(), viewport.height / it.height.toFloat())
    } ?: 1f
    // Without a bitmap the viewport itself stands in for the content.
    val displayedWidth = bitmap?.width?.times(imageScale) ?: viewport.width.toFloat()
    val displayedHeight = bitmap?.height?.times(imageScale) ?: viewport.height.toFloat()
    // Half the overflow on each side: viewport 1000×800 with a 1000×1400 page fits at 571×800; at
    // scale 2.5 maxX is 214 and maxY 600, while at scale 1 both are 0 and the offset is forced to
    // zero.
    val maxX = ((displayedWidth * scale - viewport.width) / 2f).coerceAtLeast(0f)
    val maxY = ((displayedHeight * scale - viewport.height) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

// Full-screen reader. In landscape the system bars are hidden and the music
// runs edge to edge; in portrait the content is padded clear of the bars and a
// close row sits above the sheet.
@Composable
fun ScoreViewer(path: String, onClose: () -> Unit) {
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    var confirmClose by remember { mutableStateOf(false) }

    // The dialog fills the screen and draws behind the system bars instead of being inset by them.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val view = LocalView.current
        // The dialog's content sits in a view whose parent provides the dialog's own window; if
        // none is found, the bars are left as they are.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // Keyed on landscape, so rotating re-runs it and hides or shows the bars.
        DisposableEffect(dialogWindow, landscape) {
            dialogWindow?.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, false)
                WindowInsetsControllerCompat(window, view).apply {
                    // With bars hidden in landscape, a swipe brings them back temporarily.
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    if (landscape) hide(WindowInsetsCompat.Type.systemBars()) else show(WindowInsetsCompat.Type.systemBars())
                }
            }
            onDispose { }
        }
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            // Portrait pads by the safe-drawing insets, since the window no longer fits them
            // itself.
            Column(
                modifier = Modifier.fillMaxSize().let { if (landscape) it else it.safeDrawingPadding() },
            ) {
                if (!landscape) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        TextButton(onClick = onClose) { Text("Close") }
                        Text("Pinch or double-tap to zoom", color = Color(0xFF58685E), style = MaterialTheme.typography.labelMedium)
                    }
                }
                // A long press opens the confirmation below rather than closing at once.
                ZoomableScore(
                    path = path,
                    description = "Enlarged sheet music",
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    onLongPress = { confirmClose = true },
                )
            }
        }
        if (confirmClose) {
            // Only the confirm button closes the reader; dismissing or choosing Stay here just
            // hides this prompt.
            AlertDialog(
                onDismissRequest = { confirmClose = false },
                confirmButton = { TextButton(onClick = onClose) { Text("Close reader") } },
                dismissButton = { TextButton(onClick = { confirmClose = false }) { Text("Stay here") } },
                title = { Text("Reading mode") },
                text = { Text("Long press anywhere on the sheet music to close it.") },
            )
        }
    }
}
