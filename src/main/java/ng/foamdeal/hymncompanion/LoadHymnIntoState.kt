package ng.foamdeal.hymncompanion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the selected hymn on the IO dispatcher and publishes it to the produced state.
suspend fun ProduceStateScope<Hymn?>.loadHymnIntoState(
    loaded: ReadyLibrary,
    selectedHymn: MutableState<String?>,
) {
    // value changes only after the read succeeds; if it throws, the old value stays and the
    // exception propagates.
    value = withContext(Dispatchers.IO) { hymnFromRepository(loaded, selectedHymn) }
}
