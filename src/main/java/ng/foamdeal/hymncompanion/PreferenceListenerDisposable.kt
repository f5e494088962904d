/*
 * Removes a preference change listener when a Compose disposable effect ends, pairing each
 * registration with its unregistration on the same preferences.
 */
package ng.foamdeal.hymncompanion

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
