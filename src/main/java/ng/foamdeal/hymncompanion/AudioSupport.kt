/*
 * Lets the user attach, play, replace and remove a practice recording for each voice part of a
 * hymn, shown in a bottom sheet. LocalAudioPanel reads the stored recording for the chosen hymn
 * and voice from LocalAudioStore, wraps it in a LocalAudioPlayer and drives the controls from
 * Compose state. Copying and removal run on the IO dispatcher in savePickedRecording and
 * removeRecording, which report back through callbacks that set the panel's state. A reload
 * counter makes the panel read the recording again after a change, and when the file name differs
 * the old player is disposed and a new one built. audioTime formats millisecond positions for the
 * time labels.
 */
package ng.foamdeal.hymncompanion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import java.util.Locale

/**
 * Each entry is both a chip label and the voice key handed to the store; the first is the default
 * voice for every hymn.
 */
val voiceParts = listOf("All voices", "Soprano", "Alto", "Tenor", "Bass")

@Composable
fun LocalAudioPanel(hymnId: String, onClose: () -> Unit) {
    val appContext = LocalContext.current.applicationContext
    val store = remember(appContext) { LocalAudioStore(appContext) }
    val scope = rememberCoroutineScope()
    // Keyed on hymnId, so opening another hymn starts again at the default voice; saveable so the
    // choice survives activity recreation.
    var voice by rememberSaveable(hymnId) { mutableStateOf(voiceParts.first()) }
    // Holds the voice the file picker was opened for, saved so that the result still goes to that
    // voice if the activity is recreated while the system picker is in front.
    var pendingVoice by rememberSaveable(hymnId) { mutableStateOf(voice) }
    var saving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var confirmation by remember { mutableStateOf<String?>(null) }
    // Bumped after a save or removal; as a key of the remember below it forces the store to be
    // read again even when voice and hymn are unchanged.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Null when the store has nothing for this hymn and voice, which selects the empty state
    // below.
    val recording = remember(voice, hymnId, reloadKey) { store.recording(hymnId, voice) }
    // Keyed on the file name, so a reload that finds the same file keeps the same player, and no
    // recording means no player.
    val player = remember(recording?.fileName) {
        recording?.let { LocalAudioPlayer(appContext, store.file(it)) }
    }
    val owner = LocalLifecycleOwner.current
    // A null uri means the picker was cancelled and nothing changes; otherwise playback pauses and
    // pendingVoice is captured before the copy starts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            player?.pause()
            val targetVoice = pendingVoice
            saving = true
            errorMessage = null
            scope.launch {
                // The callbacks switch the shown voice, bump the reload key, set an error message
                // and clear the saving flag, in the order savePickedRecording calls them.
                savePickedRecording(store, hymnId, targetVoice, it, { voice = targetVoice }, { reloadKey++ }, { errorMessage = it }, { saving = it })
            }
        }
    }

    // Keyed on player: when it changes, onDispose releases the old player and the observer and
    // receiver are registered again for the new one. Pausing on ON_STOP stops playback once the
    // screen is no longer visible.
    DisposableEffect(player, owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player?.pause()
        }
        // Pause when headphones are unplugged.
        val noisyReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) player?.pause()
            }
        }
        owner.lifecycle.addObserver(observer)
        // Registered on the application context, so it outlives the composition unless onDispose
        // unregisters it.
        ContextCompat.registerReceiver(appContext, noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Observer and receiver are removed before release so neither can call pause on a released
        // player.
        onDispose {
            owner.lifecycle.removeObserver(observer)
            appContext.unregisterReceiver(noisyReceiver)
            player?.release()
        }
    }

    // Keeps the shown position current while playing.
    LaunchedEffect(player) {
        // Restarted whenever player changes, which cancels the previous loop; refresh is called
        // only while playing, every 250 ms.
        while (player != null) {
            if (player.playing) player.refresh()
            delay(250)
        }
    }

    HymnBottomSheet(onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 600.dp)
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
                Text("Practice audio", style = MaterialTheme.typography.headlineSmall)
                TextButton(onClose) { Text("Done") }
            }
            Text(
                "Add a recording for this hymn and voice part. Files are copied to this device for offline practice.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                voiceParts.forEach { part ->
                    FilterChip(
                        selected = voice == part,
                        onClick = { voice = part; errorMessage = null },
                        label = { Text(part) },
                        enabled = !saving,
                    )
                }
            }

            if (recording != null && player != null) {
                Text(recording.displayName, style = MaterialTheme.typography.titleMedium)
                // Position while the slider is dragged; seeking happens on release.
                var dragPosition by remember(player) { mutableStateOf<Float?>(null) }
                Slider(
                    value = dragPosition ?: player.position.toFloat(),
                    onValueChange = { dragPosition = it },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Recording playback position" },
                    enabled = player.ready && !saving,
                    valueRange = 0f..player.duration.coerceAtLeast(1).toFloat(),
                    onValueChangeFinished = { dragPosition?.toInt()?.let(player::seekTo); dragPosition = null },
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(audioTime(dragPosition?.toLong() ?: player.position.toLong()), style = MaterialTheme.typography.labelMedium)
                    // Before the player is ready, the duration stored with the recording is shown
                    // instead.
                    Text(audioTime(if (player.ready) player.duration.toLong() else recording.durationMs), style = MaterialTheme.typography.labelMedium)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The target is computed here without limits, so any clamping at either end of
                    // the track is left to seekTo.
                    OutlinedButton(onClick = { player.seekTo(player.position - 10_000) }, enabled = player.ready && !saving) { Text("−10s") }
                    Button(onClick = player::togglePlayPause, modifier = Modifier.weight(1f), enabled = player.ready && !saving) {
                        Text(if (player.playing) "Pause" else "Play")
                    }
                    OutlinedButton(onClick = { player.seekTo(player.position + 10_000) }, enabled = player.ready && !saving) { Text("+10s") }
                }
                Text("Playback speed", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A chip is selected by exact float equality with player.rate, so a rate
                    // outside this list selects no chip; the label shows "1×" rather than "1.0×".
                    listOf(0.75f, 1f, 1.25f).forEach { value ->
                        FilterChip(selected = player.rate == value, onClick = { player.changeRate(value) }, label = { Text(if (value == 1f) "1×" else "${value}×") }, enabled = !saving)
                    }
                }
                player.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            } else {
                Text("No $voice recording added", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Choose an MP3, M4A, WAV, or Ogg recording from your files.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (saving) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(); Text("Saving recording…") }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = { if (recording != null) confirmation = "replace" else { pendingVoice = voice; picker.launch(arrayOf("audio/*")) } },
                    enabled = !saving,
                ) { Text(if (recording == null) "Add recording" else "Replace recording") }
                if (recording != null) {
                    TextButton({ confirmation = "remove" }, enabled = !saving) { Text("Remove") }
                }
            }
        }
    }

    // The confirmation string picks the dialog wording and the action taken on confirm.
    confirmation?.let { action ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = { Text(if (action == "remove") "Remove recording?" else "Replace recording?") },
            text = {
                Text(
                    if (action == "remove") {
                        "Remove this $voice recording from this hymn? The original file is kept."
                    } else {
                        "Choose another recording for $voice. The current copy is kept until the new file is saved."
                    },
                )
            },
            confirmButton = {
                TextButton({
                    // The dialog is closed and playback paused before either action.
                    confirmation = null
                    player?.pause()
                    if (action == "replace") {
                        pendingVoice = voice
                        picker.launch(arrayOf("audio/*"))
                    } else {
                        saving = true
                        // Captured so the removal targets the voice shown when the user confirmed,
                        // not whatever is selected when the coroutine runs.
                        val targetVoice = voice
                        scope.launch {
                            removeRecording(store, hymnId, targetVoice, { reloadKey++ }, { errorMessage = null }, { errorMessage = it }, { saving = it })
                        }
                    }
                }) { Text(if (action == "remove") "Remove" else "Choose file") }
            },
            dismissButton = { TextButton({ confirmation = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Copies the picked file in as the recording for voice, then shows that voice and reads it again so
 * a new player replaces the old one. Failures become the panel's message; saving ends either way.
 */
private suspend fun savePickedRecording(store: LocalAudioStore, hymnId: String, voice: String, uri: Uri, onVoice: () -> Unit, onSaved: () -> Unit, onError: (String) -> Unit, onSaving: (Boolean) -> Unit) {
    // The display switches to the saved voice before the reload is bumped, so the reread finds the
    // new recording for that voice.
    try {
        withContext(Dispatchers.IO) { store.attach(hymnId, voice, uri) }
        onVoice()
        onSaved()
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the scope, as when the panel leaves composition, is not
        // shown as a save error; the finally block still clears saving.
        throw cancelled
    } catch (caught: Exception) {
        // An exception without a message gets this fixed text.
        onError(caught.message ?: "The recording could not be saved.")
    } finally {
        onSaving(false)
    }
}

/**
 * Removes the recording for voice; the reload drops its player, which the panel then releases.
 */
private suspend fun removeRecording(store: LocalAudioStore, hymnId: String, voice: String, onRemoved: () -> Unit, onClearError: () -> Unit, onError: (String) -> Unit, onSaving: (Boolean) -> Unit) {
    try {
        // The error message is cleared only after the store reports success; a failure leaves
        // reloadKey unchanged, so the current recording stays shown.
        withContext(Dispatchers.IO) { store.remove(hymnId, voice) }
        onRemoved()
        onClearError()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (caught: Exception) {
        onError(caught.message ?: "The recording could not be removed.")
    } finally {
        onSaving(false)
    }
}

/**
 * Clamps negatives to zero and truncates to whole seconds; 65_500 ms gives 65 s, "1:05", and
 * 3_725_000 ms gives 3725 s, "1:02:05" (3725 / 3600 = 1, 62 % 60 = 2, 3725 % 60 = 5). Locale.ROOT
 * keeps the digits ASCII whatever the device locale.
 */
fun audioTime(milliseconds: Long): String {
    val seconds = milliseconds.coerceAtLeast(0L) / 1000
    return if (seconds >= 3600) {
        "%d:%02d:%02d".format(Locale.ROOT, seconds / 3600, (seconds / 60) % 60, seconds % 60)
    } else {
        "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
    }
}
