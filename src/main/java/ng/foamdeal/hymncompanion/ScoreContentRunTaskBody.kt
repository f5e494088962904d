/*
 * Runs a score task and records its outcome in mutableState. On success, only the "bulk" key
 * clears the error. Cancellation shows a pause message with no error. Other exceptions show a
 * friendly error, unless the job is no longer active.
 */
package ng.foamdeal.hymncompanion

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.update

internal suspend fun ScoreContent.runTaskBody(
    action: suspend () -> Unit,
    key: String
) {
    try {
        action()
        if (key == "bulk") mutableState.update { it.copy(error = null) }
    } catch (e: CancellationException) {
        mutableState.update {
            it.copy(
                error = null,
                currentMessage = "Paused. Saved pages are ready offline."
            )
        }
    } catch (e: Exception) {
        // An exception caught after the job was cancelled is reported as a pause, not as a
        // failure.
        if (!currentCoroutineContext()[Job]!!.isActive) {
            mutableState.update {
                it.copy(
                    error = null,
                    currentMessage = "Paused. Saved pages are ready offline."
                )
            }
        } else {
            mutableState.update {
                it.copy(
                    error = friendlyError(e),
                    currentMessage = "Download paused. Your saved sheet music is safe."
                )
            }
        }
    }
}
