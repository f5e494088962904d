/*
 * Fetches the currently selected hymn from the ready library's repository.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.runtime.MutableState

suspend fun hymnFromRepository(loaded: ReadyLibrary, selectedHymn: MutableState<String?>): Hymn {
    // The !! throws NullPointerException when selectedHymn is null, so a hymn must be selected
    // before this runs.
    return loaded.repository.hymn(selectedHymn.value!!)
}
