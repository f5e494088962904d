package ng.foamdeal.hymncompanion

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the panel content reads and forwards them, plus the column scope, composer and
 * change flags, to audioPanelContent. Implementing Function3<ColumnScope, Composer?, Int, Unit>
 * lets an instance stand wherever a column content block is expected.
 */
class AudioPanelContentLambda(private val scope: CoroutineScope, private val context: Context, private val onDismiss: () -> Unit, private val playing: State<*>, private val audio: HymnAudio?, private val mix: AudioMix?, private val title: String?, private val enabled: Boolean, private val position: Long, private val ready: Boolean, private val saved: Boolean, private val download: AudioDownload?, private val busy: MutableState<*>, private val showDialog: Boolean, private val index: MutableIntState, private val error: MutableState<*>, private val message: String?, private val pendingRemove: MutableState<*>, private val busyRemove: MutableState<*>, private val storageError: MutableState<*>, private val seekTarget: MutableLongState, private val section: AudioSection?, private val tick: MutableIntState, private val controller: MutableState<*>, private val expanded: MutableState<*>, private val showSettings: MutableState<*>, private val progress: MutableState<*>, private val speed: MutableIntState) : Function3<ColumnScope, Composer?, Int, Unit>
{
    override fun invoke(columnScope: ColumnScope, composer: Composer?, changed: Int)
    {
        // Argument order must match audioPanelContent's parameters, with the three invoke
        // arguments last.
        audioPanelContent(scope, context, onDismiss, playing, audio, mix, title, enabled, position, ready, saved, download, busy, showDialog, index, error, message, pendingRemove, busyRemove, storageError, seekTarget, section, tick, controller, expanded, showSettings, progress, speed, columnScope, composer, changed)
    }
}
