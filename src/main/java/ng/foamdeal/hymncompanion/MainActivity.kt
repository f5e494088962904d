/*
 * Hosts the app's single Compose screen, wiring a HymnShareSession view model and the "reader"
 * shared preferences into HymnApp under a green Material theme. Incoming intents reach the session
 * at creation and again through onNewIntent. The session's launchConsumed flag is saved with the
 * instance state and handed back to initialize on recreation. The theme mode is re-read from
 * preferences after every change, and it picks the light or dark colours and the matching system
 * bar styles. HymnApp writes the mode back through the callback it is given.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    /**
     * Taken from ViewModelProvider, so the same session outlives configuration changes; lazy
     * because the activity's view model store is not ready while the activity is still being
     * constructed.
     */
    private val shareSession: HymnShareSession by lazy {
        ViewModelProvider(this)[HymnShareSession::class.java]
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one instead of the launch intent, and
        // the session is then offered the new one.
        setIntent(intent)
        shareSession.offer(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start has no bundle, so the consumed flag is false; after recreation it is the
        // value stored by onSaveInstanceState.
        shareSession.initialize(intent, savedInstanceState?.getBoolean("hymn_launch_consumed", false) ?: false)
        // Applies default edge-to-edge styling before content is set; the SideEffect below
        // replaces it with styles that match the chosen theme.
        enableEdgeToEdge()
        setContent {
            val context = this@MainActivity
            val preferences = remember { context.getSharedPreferences("reader", Context.MODE_PRIVATE) }
            // Bumped on every preference change so the theme mode below is read again.
            var preferenceRevision by remember { mutableIntStateOf(0) }
            // The listener is unregistered on dispose, so it stops bumping the revision once this
            // composition leaves.
            DisposableEffect(preferences) {
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> preferenceRevision++ }
                preferences.registerOnSharedPreferenceChangeListener(listener)
                onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
            }
            // Keyed on the revision, so every preference write recomputes the mode. When
            // theme_mode is absent it falls back to the dark_mode boolean: dark_mode=true gives
            // "dark", dark_mode=false gives "light", and neither key gives "system".
            val mode = remember(preferenceRevision) {
                preferences.getString("theme_mode", null)
                    ?: if (preferences.contains("dark_mode")) if (preferences.getBoolean("dark_mode", false)) "dark" else "light" else "system"
            }
            // Any value other than "dark" or "light", including "system", follows the device
            // setting.
            val dark = when (mode) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
            // Runs after each successful recomposition, so the status and navigation bars change
            // style whenever dark changes; a scrim of 0 is fully transparent.
            SideEffect {
                val style = if (dark) SystemBarStyle.dark(0) else SystemBarStyle.light(0, 0)
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            val scheme = if (dark) darkColorScheme(
                primary = Color(0xFFAAD5BD), onPrimary = Color(0xFF123B2C),
                primaryContainer = Color(0xFF244F3D), onPrimaryContainer = Color(0xFFE9F5EB),
                secondary = Color(0xFFBCD1B6), onSecondary = Color(0xFF223923),
                secondaryContainer = Color(0xFF293A30), onSecondaryContainer = Color(0xFFC7DDC8),
                tertiary = Color(0xFFDEC18B),
                tertiaryContainer = Color(0xFF433923), onTertiaryContainer = Color(0xFFF2DCA8),
                background = Color(0xFF111A15), onBackground = Color(0xFFF1F2E9),
                surface = Color(0xFF111A15), onSurface = Color(0xFFF1F2E9), surfaceVariant = Color(0xFF29382F),
                onSurfaceVariant = Color(0xFFB7C6B9),
                outline = Color(0xFF829487), outlineVariant = Color(0xFF3B4C40),
                surfaceContainer = Color(0xFF1D2921), surfaceContainerHigh = Color(0xFF27352B),
                surfaceContainerHighest = Color(0xFF324136), surfaceContainerLow = Color(0xFF17221B),
            ) else lightColorScheme(
                primary = Color(0xFF285B44), onPrimary = Color.White,
                primaryContainer = Color(0xFF173F31), onPrimaryContainer = Color(0xFFF0F6EC),
                secondary = Color(0xFF527052), onSecondary = Color.White,
                secondaryContainer = Color(0xFFE7EEDF), onSecondaryContainer = Color(0xFF385339),
                tertiary = Color(0xFF8B692F),
                tertiaryContainer = Color(0xFFF6E8C9), onTertiaryContainer = Color(0xFF725420),
                background = Color(0xFFFAF8F1), onBackground = Color(0xFF21342A),
                surface = Color(0xFFFAF8F1), onSurface = Color(0xFF21342A), surfaceVariant = Color(0xFFE9EDDF),
                onSurfaceVariant = Color(0xFF596A5C),
                outline = Color(0xFF809181), outlineVariant = Color(0xFFD9E0D1),
                surfaceContainer = Color(0xFFF0F0E6), surfaceContainerHigh = Color(0xFFE8ECDD),
                surfaceContainerHighest = Color(0xFFE1E7D8), surfaceContainerLow = Color(0xFFF5F4EC))
            MaterialTheme(scheme) {
                // The setter writes theme_mode, which fires the listener above and so recomputes
                // mode on the next composition.
                HymnApp(
                    preferences,
                    mode,
                    { preferences.edit().putString("theme_mode", it).apply() },
                    shareSession.incoming.value,
                    shareSession::consume,
                    shareSession,
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored so that the launch intent's consumed state survives recreation and is passed back
        // to initialize in onCreate.
        outState.putBoolean("hymn_launch_consumed", shareSession.launchConsumed)
        super.onSaveInstanceState(outState)
    }
}
