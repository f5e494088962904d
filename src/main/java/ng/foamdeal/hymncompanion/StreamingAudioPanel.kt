/*
 * Plays one hymn's voice mixes in a bottom sheet and provides the settings controls for saved and
 * temporary audio. StreamingAudioPanel owns the panel state, connects a MediaController and keeps
 * the loaded media item in step with the chosen mix and section. It then hands everything to
 * audioPanelContent, which draws the controls and writes the user's choices back into the same
 * state holders. Player values are read straight from the controller during composition, so a tick
 * counter is bumped by player events, a 250 ms poll and the seek buttons to force fresh reads.
 * AudioStorageSettings reads AudioLibrary's state for the Wi-Fi switch and the temporary size, and
 * launches clearing work from its buttons.
 */
package ng.foamdeal.hymncompanion

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Streams the catalogue's voice mixes of one hymn through a MediaController connected to
 * HymnPlaybackService. The catalogue refreshes when the panel opens.
 */
@Composable
fun StreamingAudioPanel(hymn: HymnSummary, onDismiss: () -> Unit, onUseRecording: () -> Unit) {
    // The application context ties the controller and the saved-file lookups to the app rather
    // than to the current activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Recomposes whenever AudioLibrary's state flow emits, which refreshes the audio, downloads,
    // saved copies and library error used below.
    val state by AudioLibrary.state.collectAsState()
    val controller = remember { mutableStateOf<MediaController?>(null) }
    // The number itself means nothing; reading it subscribes the reader to recomposition, so
    // incrementing it is how player changes reach the screen.
    val tick = remember { mutableIntStateOf(0) }
    // Starts true because the connection effect begins on the first composition.
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // A key of the connection effect: each increment tears down the current controller and builds
    // a new one.
    val attempt = remember { mutableIntStateOf(0) }
    // Mask 15 is all voices; the section id is null for the whole hymn.
    val selectedMask = remember(hymn.id) { mutableIntStateOf(15) }
    // Keyed on hymn.id like selectedMask, so opening another hymn resets the section choice to the
    // whole hymn.
    val sectionId = remember(hymn.id) { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf(false) }
    // -1 means no drag is in progress; any value of zero or more is the slider's uncommitted
    // target in milliseconds.
    val seekTarget = remember { mutableLongStateOf(-1L) }
    // Percent, applied to the player as speed / 100f, so 125 becomes 1.25.
    val speed = remember { mutableIntStateOf(100) }
    // A non-null mix here opens the remove-copy dialog for that mix.
    val pendingRemove = remember { mutableStateOf<AudioMix?>(null) }
    val busyRemove = remember { mutableStateOf(false) }
    val storageError = remember { mutableStateOf<String?>(null) }
    // Re-evaluates after each tick bump or controller change, but readers recompose only when the
    // Boolean actually flips.
    val playing = remember { derivedStateOf { tick.intValue; controller.value?.isPlaying == true } }

    val audio = state.hymns[hymn.id]
    // Falls back from the chosen mask to mask 15 and then to any mix. For example, choosing a solo
    // mask this hymn lacks still plays the all-voices mix.
    val mix = audio?.let { it.mixes[selectedMask.intValue] ?: it.mixes[15] ?: it.mixes.values.first() }
    // When sectionId is null or names no section of this hymn, section is null and the whole hymn
    // plays.
    val section = audio?.sections?.find { it.id == sectionId.value }
    val active = controller.value
    // Reading tick makes the player values below fresh after every player event.
    tick.intValue
    val position = active?.currentPosition ?: 0L
    // Only STATE_READY enables the seek controls; idle, buffering and ended leave this false.
    val ready = active?.playbackState == Player.STATE_READY
    // Re-checked only when the mix or the library's saved value changes, not on every
    // recomposition.
    val saved = remember(mix, state.saved) { mix != null && AudioLibrary.savedFile(context, mix) != null }

    // Failures are swallowed, so the panel keeps whatever catalogue state it already has.
    LaunchedEffect(hymn.id) { runCatching { refreshAudioLibrary(context) } }

    // Keyed on attempt, so Reconnect player disposes this effect and runs it again with a fresh
    // asynchronous build.
    DisposableEffect(context, attempt.intValue) {
        // Shared with ControllerDisposable; the callback checks it so a build that finishes after
        // disposal writes no state.
        val disposed = Ref.BooleanRef()
        busy.value = true
        error.value = null
        // The token names HymnPlaybackService, so the controller drives that service's session.
        val future = MediaController.Builder(context, SessionToken(context, ComponentName(context, HymnPlaybackService::class.java))).buildAsync()
        // The main executor runs the callback on the main thread, where Compose state and the
        // controller are touched.
        future.addListener({
            // After disposal ControllerDisposable releases the controller, so it is not shown.
            if (!disposed.element) {
                // busy clears whether the build succeeded or failed.
                busy.value = false
                try {
                    // get() does not wait here because the listener runs only once the future is
                    // done; a failed build throws into the catch.
                    controller.value = future.get()
                } catch (caught: Exception) {
                    error.value = "Could not connect to the player. Tap Reconnect player to try again."
                }
            }
        }, ContextCompat.getMainExecutor(context))
        // Receives the flag, the future and the controller state, so disposal can reach both the
        // pending build and any connected controller.
        ControllerDisposable(disposed, future, controller)
    }

    // Keyed on the controller, so a reconnect moves the listener to the new one; with no
    // controller nothing is registered.
    DisposableEffect(active) {
        // The listener receives tick, so each player event triggers recomposition.
        val listener = AudioPanelListener(tick)
        active?.addListener(listener)
        ListenerDisposable(active, listener)
    }

    // Player events do not report the moving position, so it is polled while playing.
    val isPlaying = playing.value
    // When isPlaying turns false, the effect restarts with false and the loop ends. While playing,
    // tick rises about four times a second, moving the slider and time label.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            delay(250)
            tick.intValue++
        }
    }

    // Runs again whenever the controller, the resolved mix or the section changes, loading the
    // matching item.
    LaunchedEffect(active, mix, section) {
        if (active == null || mix == null) return@LaunchedEffect
        val item = mixItem(context, mix, section)
        val current = active.currentMediaItem
        // Applied on every run, so a new controller or item keeps the chosen speed.
        active.setPlaybackSpeed(speed.intValue / 100f)
        // Whole-hymn items carry a default clipping configuration and compare equal; section items
        // compare by start and end. With no current item this is false.
        val sameSpan = current?.clippingConfiguration == item.clippingConfiguration
        // The player keeps going when it already plays this mix and section.
        if (sameSpan && current?.mediaId == item.mediaId && active.playerError == null) return@LaunchedEffect
        // All mixes of a hymn share one timeline, so another mix of the same span continues at the
        // same position.
        val keep = sameSpan && audio?.mixes?.values?.any { it.sha256 == current?.mediaId } == true
        // Example: all voices at 42 s of the whole hymn, then a solo mix. The span is the same and
        // the old id is one of this hymn's hashes, so the new item starts at 42000 ms. A player
        // error on the same item also reaches here, so the item is set and prepared again.
        active.setMediaItem(item, if (keep) active.currentPosition else 0L)
        // The player loads the new source only after prepare.
        active.prepare()
    }

    // The arguments line up one for one with audioPanelContent's parameters. The title prefers the
    // catalogue's title, enabled needs both a controller and a mix, and showDialog is true while a
    // removal is pending.
    val content = AudioPanelContentLambda(
        scope, context, onDismiss, onUseRecording, playing, audio, mix, audio?.title ?: hymn.title,
        active != null && mix != null, position, ready, saved, mix?.let { state.downloads[it.sha256] }, busy,
        pendingRemove.value != null, selectedMask, error, state.error, pendingRemove, busyRemove, storageError,
        seekTarget, section, tick, controller, expanded, sectionId, attempt, speed,
    )
    // The sheet's content receiver is passed on as this.
    HymnBottomSheet(onDismiss) { content(this) }
}

/**
 * The mix as a media item: a saved copy plays from its file, otherwise the URL streams. The media
 * id and the cache key are the hash, the key AudioLibrary's downloads cache under; a section clips
 * the item to its span.
 */
private fun mixItem(context: Context, mix: AudioMix, section: AudioSection?): MediaItem {
    // With no positions set, the builder covers the whole item, which is the whole-hymn case.
    val clipping = MediaItem.ClippingConfiguration.Builder()
    section?.let { clipping.setStartPositionMs(it.startMs).setEndPositionMs(it.endMs) }
    // The saved file wins over the URL, so a saved mix plays from local storage.
    return MediaItem.Builder()
        .setMediaId(mix.sha256)
        .setUri(AudioLibrary.savedFile(context, mix)?.let(Uri::fromFile) ?: Uri.parse(mix.url))
        .setCustomCacheKey(mix.sha256)
        .setClippingConfiguration(clipping.build())
        .build()
}

/**
 * The panel's content. selectedMask holds the chosen mix mask, sectionId the chosen section (null for the
 * whole hymn), seekTarget the slider position while it is dragged (-1 otherwise), speed the
 * playback speed in percent; bumping attempt reconnects the player.
 */
@Composable
fun ColumnScope.audioPanelContent(
    scope: CoroutineScope,
    context: Context,
    onDismiss: () -> Unit,
    onUseRecording: () -> Unit,
    playing: State<Boolean>,
    audio: HymnAudio?,
    mix: AudioMix?,
    title: String?,
    enabled: Boolean,
    position: Long,
    ready: Boolean,
    saved: Boolean,
    download: AudioDownload?,
    busy: MutableState<Boolean>,
    showDialog: Boolean,
    selectedMask: MutableIntState,
    error: MutableState<String?>,
    message: String?,
    pendingRemove: MutableState<AudioMix?>,
    busyRemove: MutableState<Boolean>,
    storageError: MutableState<String?>,
    seekTarget: MutableLongState,
    section: AudioSection?,
    tick: MutableIntState,
    controller: MutableState<MediaController?>,
    expanded: MutableState<Boolean>,
    sectionId: MutableState<String?>,
    attempt: MutableIntState,
    speed: MutableIntState,
) {
    // Read once per composition; the click handlers below use this captured controller.
    val active = controller.value
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives a long title the spare width while Close keeps its size.
            Text(title.orEmpty(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            TextButton(onDismiss, content = StreamingAudioPanelSingletons.closePanelLabel)
        }
        // message is the library's error, shown above the controls.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

        // Without catalogue audio or a resolved mix, only the notice, the connection controls and
        // the credits render.
        if (audio != null && mix != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Highlighting follows mix.mask, the mix actually loaded, not selectedMask, so a
                // fallback shows All voices filled. The filled button does nothing because that
                // mix is already chosen.
                if (mix.mask == 15) {
                    Button({}, content = StreamingAudioPanelSingletons.allVoicesLabel)
                } else {
                    // Disabled when the hymn has no all-voices mix.
                    OutlinedButton({ selectedMask.intValue = 15 }, enabled = 15 in audio.mixes, content = StreamingAudioPanelSingletons.allVoicesLabel)
                }
                Box {
                    // The solo menu can open only if at least one singing part has a mix in this
                    // hymn.
                    val solo = singingParts.any { it.first in audio.mixes }
                    if (mix.mask == 15) {
                        OutlinedButton({ expanded.value = true }, enabled = solo, content = StreamingAudioPanelSingletons.soloMenuLabel)
                    } else {
                        Button({ expanded.value = true }, content = StreamingAudioPanelSingletons.soloMenuLabel)
                    }
                    DropdownMenu(expanded.value, { expanded.value = false }) {
                        // Each entry pairs a mask with its name. Picking one sets selectedMask,
                        // which changes mix and reloads the item through StreamingAudioPanel's
                        // effect.
                        singingParts.forEach { (value, name) ->
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = { selectedMask.intValue = value; expanded.value = false },
                                enabled = value in audio.mixes,
                            )
                        }
                    }
                }
            }
            Text(mixName(mix.mask), style = MaterialTheme.typography.titleMedium)

            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Choosing the whole hymn clears sectionId. The section chips compare against the
                // resolved section, so exactly one chip is selected.
                FilterChip(selected = section == null, onClick = { sectionId.value = null }, label = StreamingAudioPanelSingletons.wholeHymnLabel)
                audio.sections.forEach { part ->
                    FilterChip(selected = section == part, onClick = { sectionId.value = part.id }, label = { Text(part.title) })
                }
            }

            // A section plays as a clipped item, so positions count from the section's start.
            val length = section?.let { it.endMs - it.startMs } ?: mix.durationMs
            // While dragging, the slider shows seekTarget; otherwise it shows the player position,
            // clamped to 0..length. onValueChange only records the target, and the seek happens
            // once on release. For example, dragging to 60000 of 180000 ms seeks to 60000, resets
            // seekTarget to -1 and bumps tick.
            Slider(
                value = (if (seekTarget.longValue >= 0) seekTarget.longValue else position).coerceIn(0L, length).toFloat(),
                onValueChange = { seekTarget.longValue = it.toLong() },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Playback position" },
                enabled = enabled && ready,
                valueRange = 0f..length.toFloat(),
                onValueChangeFinished = {
                    if (seekTarget.longValue >= 0) active?.seekTo(seekTarget.longValue)
                    seekTarget.longValue = -1L
                    tick.intValue++
                },
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Shows the drag target while dragging, so the label follows the thumb.
                Text(audioTime(if (seekTarget.longValue >= 0) seekTarget.longValue else position), style = MaterialTheme.typography.labelMedium)
                Text(audioTime(length), style = MaterialTheme.typography.labelMedium)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Goes back 10 s, clamped at zero, so 4000 ms goes to 0. The tick bump refreshes
                // the display even when paused, since polling runs only while playing.
                OutlinedButton(
                    onClick = { active?.run { seekTo((currentPosition - 10_000).coerceAtLeast(0L)) }; tick.intValue++ },
                    enabled = enabled && ready,
                    content = StreamingAudioPanelSingletons.skipBackLabel,
                )
                // Needs only a controller and a mix, not the ready state.
                Button(
                    onClick = {
                        active?.let {
                            if (it.isPlaying) {
                                it.pause()
                            } else {
                                // A finished item starts again from its beginning.
                                if (it.playbackState == Player.STATE_ENDED) it.seekTo(0L)
                                it.play()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                ) {
                    // playing is derived state, so the icon and label switch on each player event
                    // or poll.
                    HymnIcon(if (playing.value) AppIcon.Pause else AppIcon.Play, Modifier.padding(end = 6.dp).size(20.dp))
                    Text(if (playing.value) "Pause" else "Play")
                }
                // Clamped to length, the section span or the mix duration.
                OutlinedButton(
                    onClick = { active?.run { seekTo((currentPosition + 10_000).coerceAtMost(length)) }; tick.intValue++ },
                    enabled = enabled && ready,
                    content = StreamingAudioPanelSingletons.skipForwardLabel,
                )
            }
            Text("Playback speed", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // 100 renders as 1× and the others as value / 100f, so 75 becomes 0.75×. The
                // choice goes to the player at once and is reapplied whenever an item loads.
                listOf(75, 100, 125).forEach { value ->
                    FilterChip(
                        selected = speed.intValue == value,
                        onClick = { speed.intValue = value; active?.setPlaybackSpeed(value / 100f) },
                        label = { Text(if (value == 100) "1×" else "${value / 100f}×") },
                        enabled = enabled,
                    )
                }
            }

            // Exactly one of remove, progress or save shows: a saved copy first, then an active
            // download, otherwise the save button.
            if (saved) {
                OutlinedButton({ pendingRemove.value = mix }, enabled = !busyRemove.value, content = StreamingAudioPanelSingletons.removeOfflineCopyLabel)
            } else if (download?.busy == true) {
                // progress is a fraction; 0.42 shows 42%, times 100 and truncated.
                LinearProgressIndicator(progress = { download.progress }, modifier = Modifier.fillMaxWidth())
                Text("Saving this mix… ${(download.progress * 100).toInt()}%", style = MaterialTheme.typography.labelMedium)
            } else {
                // Clears any earlier storage error before the save begins.
                OutlinedButton({ storageError.value = null; AudioLibrary.save(context, mix) }, content = StreamingAudioPanelSingletons.saveOfflineLabel)
            }
            // The download error from the library and storageError from a removal are shown
            // separately.
            download?.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            storageError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } else {
            Text("Audio is not available for this hymn right now.", style = MaterialTheme.typography.bodyMedium)
        }

        // busy covers the span between starting a controller build and its callback.
        if (busy.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(24.dp))
                Text("Connecting to the player…")
            }
        }
        (error.value ?: active?.playerError?.let { "This mix could not be played. Check your connection, then reconnect the player." })?.let {
            // A connection error wins over a player error; a player error shows this fixed
            // message, not the player's own text.
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Bumping attempt restarts the connection effect; disabled while a build is pending.
            TextButton({ attempt.intValue++ }, enabled = !busy.value, content = StreamingAudioPanelSingletons.reconnectPlayerLabel)
            TextButton(onUseRecording, content = StreamingAudioPanelSingletons.useRecordingLabel)
        }

        // Credit and licence show whenever catalogue audio exists, even with no resolved mix.
        audio?.let {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(content = StreamingAudioPanelSingletons.creditsLabel)
                Text(it.credit, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(it.licence, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // showDialog mirrors pendingRemove being non-null, so clearing pendingRemove closes the
    // dialog.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { pendingRemove.value = null },
            title = StreamingAudioPanelSingletons.removeCopyTitle,
            text = StreamingAudioPanelSingletons.removeCopyText,
            confirmButton = {
                TextButton({
                    // Captured before pendingRemove is cleared, since clearing it closes the
                    // dialog and drops the mix.
                    val target = pendingRemove.value
                    pendingRemove.value = null
                    if (target != null) {
                        // busyRemove disables the remove button; removeAudio receives both it and
                        // storageError.
                        busyRemove.value = true
                        storageError.value = null
                        // The scope comes from rememberCoroutineScope, so the removal is cancelled
                        // if the panel leaves composition.
                        scope.launch { removeAudio(context, target, storageError, busyRemove) }
                    }
                }, content = StreamingAudioPanelSingletons.confirmRemoveCopyLabel)
            },
            dismissButton = { TextButton({ pendingRemove.value = null }, content = StreamingAudioPanelSingletons.cancelRemoveCopyLabel) },
        )
    }
}

/**
 * The audio storage controls of the "Hymn audio" settings card.
 */
@Composable
fun AudioStorageSettings() {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val state by AudioLibrary.state.collectAsState()
    val error = remember { mutableStateOf<String?>(null) }
    val clearingStream = remember { mutableStateOf(false) }
    val clearingSaved = remember { mutableStateOf(false) }
    // Gates the remove-saved dialog; clearing starts only from its confirm button.
    var confirm by remember { mutableStateOf(false) }
    // Read again whenever the library changes; clearing bumps its revision.
    val streamBytes by produceState(0L, state.revision) { value = runCatching { AudioLibrary.streamBytes(context) }.getOrDefault(0L) }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text("Download on Wi-Fi only", style = MaterialTheme.typography.bodyLarge)
            Text("Saving a mix offline waits for an unmetered connection", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Shows the library's stored value and writes changes through AudioLibrary, whose new
        // state flows back in.
        Switch(
            checked = state.wifiOnly,
            onCheckedChange = { AudioLibrary.setWifiOnly(context, it) },
            modifier = Modifier.semantics { contentDescription = "Download audio on Wi-Fi only" },
        )
    }
    // streamBytes starts at 0 and a failed read also yields 0, so the label shows a zero size
    // rather than an error.
    Text("Temporary audio: ${Formatter.formatShortFileSize(context, streamBytes)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    // clearingStream disables the button while clearStreamCache runs; the error is reset before
    // the launch.
    OutlinedButton(
        onClick = {
            clearingStream.value = true
            error.value = null
            scope.launch { clearStreamCache(context, error, clearingStream) }
        },
        enabled = !clearingStream.value,
        content = StreamingAudioPanelSingletons.clearTemporaryAudioLabel,
    )
    // Only opens the confirmation dialog.
    OutlinedButton({ confirm = true }, enabled = !clearingSaved.value, content = StreamingAudioPanelSingletons.removeSavedMixesLabel)
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = StreamingAudioPanelSingletons.removeSavedTitle,
            text = StreamingAudioPanelSingletons.removeSavedText,
            confirmButton = {
                TextButton({
                    // The dialog closes, the button disables and the old error clears before the
                    // launch, so a second tap cannot start another clear.
                    confirm = false
                    clearingSaved.value = true
                    error.value = null
                    scope.launch { clearSaved(context, error, clearingSaved) }
                }, content = StreamingAudioPanelSingletons.confirmRemoveSavedLabel)
            },
            dismissButton = { TextButton({ confirm = false }, content = StreamingAudioPanelSingletons.cancelRemoveSavedLabel) },
        )
    }
}
