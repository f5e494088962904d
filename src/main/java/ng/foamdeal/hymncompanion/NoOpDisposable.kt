/*
 * Implements DisposableEffectResult with a dispose that does nothing.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
