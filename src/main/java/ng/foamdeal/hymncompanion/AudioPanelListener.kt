package ng.foamdeal.hymncompanion

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.Player

class AudioPanelListener(private val tick: MutableIntState) : Player.Listener
{
    // Bumps the tick on every player event so the panel recomposes with fresh player state.
    override fun onEvents(player: Player, events: Player.Events)
    {
        // Only the change matters; wrapping past Int.MAX_VALUE still gives a new value.
        tick.intValue++
    }
}
