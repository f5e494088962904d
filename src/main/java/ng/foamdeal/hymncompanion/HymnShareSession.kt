/*
 * Keeps incoming-intent state in a ViewModel. initialize acts only on its first call and publishes
 * the intent unless the launch was already consumed. offer replaces the pending intent and consume
 * clears it, each setting launchConsumed to match.
 */
package ng.foamdeal.hymncompanion

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

class HymnShareSession : ViewModel() {
    private var initialized = false

    var launchConsumed = false
        private set
    val incoming = mutableStateOf<Intent?>(null)
    val pendingImport = mutableStateOf<String?>(null)
    val importing = mutableStateOf(false)

    fun initialize(intent: Intent?, alreadyConsumed: Boolean) {
        if (initialized) return
        initialized = true
        launchConsumed = alreadyConsumed
        if (!alreadyConsumed) incoming.value = intent
    }

    fun offer(intent: Intent) {
        incoming.value = intent
        launchConsumed = false
    }

    fun consume() {
        incoming.value = null
        launchConsumed = true
    }
}
