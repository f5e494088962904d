/*
 * Bundles the audio panel's inputs into one callable object. The constructor captures plain
 * snapshot values (position, flags, title, message) alongside shared State holders, and invoke
 * hands all of them, in order, to audioPanelContent on the ColumnScope it is given. The mutable
 * holders stay shared, so writes made inside the content reach whoever created them. The plain
 * values are vals fixed at construction, so showing new ones needs a fresh instance.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.session.MediaController
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the panel content reads and forwards them, plus the column scope, to
 * audioPanelContent; the panel invokes an instance inside its bottom sheet.
 */
class AudioPanelContentLambda(private val scope: CoroutineScope, private val context: Context, private val onDismiss: () -> Unit, private val onUseRecording: () -> Unit, private val playing: State<Boolean>, private val audio: HymnAudio?, private val mix: AudioMix?, private val title: String?, private val enabled: Boolean, private val position: Long, private val ready: Boolean, private val saved: Boolean, private val download: AudioDownload?, private val busy: MutableState<Boolean>, private val showDialog: Boolean, private val selectedMask: MutableIntState, private val error: MutableState<String?>, private val message: String?, private val pendingRemove: MutableState<AudioMix?>, private val busyRemove: MutableState<Boolean>, private val storageError: MutableState<String?>, private val seekTarget: MutableLongState, private val section: AudioSection?, private val tick: MutableIntState, private val controller: MutableState<MediaController?>, private val expanded: MutableState<Boolean>, private val sectionId: MutableState<String?>, private val attempt: MutableIntState, private val speed: MutableIntState)
{
    /**
     * Must be called from composition; it only forwards, so what recomposes depends on which
     * states audioPanelContent reads.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope)
    {
        // Argument order must match audioPanelContent's parameters.
        columnScope.audioPanelContent(scope, context, onDismiss, onUseRecording, playing, audio, mix, title, enabled, position, ready, saved, download, busy, showDialog, selectedMask, error, message, pendingRemove, busyRemove, storageError, seekTarget, section, tick, controller, expanded, sectionId, attempt, speed)
    }
}
