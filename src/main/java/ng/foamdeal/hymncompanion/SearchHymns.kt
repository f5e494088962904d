/*
 * Runs the repository search with the query state's current text.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.runtime.MutableState

suspend fun searchHymns(
    loaded: ReadyLibrary,
    query: MutableState<String>,
): List<HymnSummary> = loaded.repository.search(query.value)
