/*
 * Draws the settings screen, reading its reader values straight from SharedPreferences instead of
 * holding them in local state. Each control writes its key with apply(). A change listener then
 * bumps a counter, and the remember blocks keyed on that counter read the stored values again and
 * clamp them, so every control shows whatever is in storage. Theme, backup, restore, sheet-music
 * and update actions are callbacks passed in by the caller. The sheet-music card follows the
 * ScoreContent.state StateFlow, each section is a LazyColumn item wrapped in SettingsCard, and
 * tappable rows are drawn by SettingsAction.
 */
package ng.foamdeal.hymncompanion

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * theme is the caller's current theme key and is only compared with "system", "light" and "dark";
 * picking a chip calls onTheme and changes nothing here, so the highlight moves only once the
 * caller passes the new value back in.
 */
@Composable
fun SettingsScreen(
    preferences: SharedPreferences,
    theme: String,
    onTheme: (String) -> Unit,
    onBackup: () -> Unit,
    onRestore: () -> Unit,
    onContent: () -> Unit,
    onUpdates: () -> Unit,
) {
    // Bumped on every preference change so the remembered values below are read again.
    var preferencesVersion by remember { mutableIntStateOf(0) }
    // Keyed on preferences, so passing a different SharedPreferences instance unregisters the old
    // listener and registers a new one; the same listener object has to be handed to unregister,
    // which is why it is kept in a local the onDispose lambda captures.
    DisposableEffect(preferences) {
        // The changed key is ignored, so a write to any key in this file, including ones this
        // screen does not show, makes all four remembered values below be read again.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            preferencesVersion += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Clamping applies only to what is read and is never written back: an absent key gives 24, and
    // a stored 40 is shown and handed to the slider as 38, which keeps the value inside the
    // slider's range.
    val fontSize = remember(preferencesVersion) {
        preferences.getFloat("font_size", 24f).coerceIn(18f, 38f)
    }
    // The default 1.48 lies inside the clamp range, which matches the slider's valueRange below.
    val lineSpacing = remember(preferencesVersion) {
        preferences.getFloat("line_spacing", 1.48f).coerceIn(1.15f, 1.9f)
    }
    // Both booleans default to true when their keys were never written, so serif text and
    // keep-awake start on.
    val serif = remember(preferencesVersion) { preferences.getBoolean("reader_serif", true) }
    val keepAwake = remember(preferencesVersion) { preferences.getBoolean("reader_keep_awake", true) }
    // collectAsState with no initial value reads the StateFlow's current value, so scoreStatus is
    // never empty on first composition.
    val scoreStatus by ScoreContent.state.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            SettingsCard("Appearance", AppIcon.Sun) {
                Text("Choose the look that feels comfortable.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    // In each pair, the first string is the key passed to onTheme and compared
                    // with theme, and the second is the label; weight(1f) gives the three chips
                    // equal widths.
                    listOf("system" to "System", "light" to "Light", "dark" to "Dark").forEach { (value, label) ->
                        FilterChip(
                            selected = theme == value,
                            onClick = { onTheme(value) },
                            label = { Text(label) },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        )
                    }
                }
            }
        }
        item {
            SettingsCard("Reading", AppIcon.Text) {
                Text("Text size · ${fontSize.roundToInt()}", style = MaterialTheme.typography.labelLarge)
                // 9 steps over 18..38 give 11 stops, 2 apart: 18, 20, … 38. A stop may be stored a
                // little under its size (19.999998), so the label rounds to the whole even size.
                Slider(
                    value = fontSize,
                    onValueChange = { preferences.edit().putFloat("font_size", it).apply() },
                    valueRange = 18f..38f,
                    steps = 9,
                    modifier = Modifier.semantics { contentDescription = "Default lyrics text size" },
                )
                Text("Line spacing", style = MaterialTheme.typography.labelLarge)
                // steps = 0 makes this slider continuous. Every drag event writes a float, the
                // listener bumps the counter, and the new stored value comes back as the slider's
                // value, so the thumb moves only through storage.
                Slider(
                    value = lineSpacing,
                    onValueChange = { preferences.edit().putFloat("line_spacing", it).apply() },
                    valueRange = 1.15f..1.9f,
                    steps = 0,
                    modifier = Modifier.semantics { contentDescription = "Default lyrics line spacing" },
                )
                // Both chips write the same key, and the second is selected on !serif, so exactly
                // one chip is ever highlighted.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    FilterChip(
                        selected = serif,
                        onClick = { preferences.edit().putBoolean("reader_serif", true).apply() },
                        label = { Text("Serif") },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                    FilterChip(
                        selected = !serif,
                        onClick = { preferences.edit().putBoolean("reader_serif", false).apply() },
                        label = { Text("Sans-serif") },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    // The preview uses the same values a reader would, with line height as a
                    // multiple of size: 24 sp at 1.48 spacing gives a 35.52 sp line height.
                    Text(
                        "Amazing grace,\nhow sweet the sound",
                        fontSize = fontSize.sp,
                        fontFamily = if (serif) FontFamily.Serif else FontFamily.SansSerif,
                        lineHeight = (fontSize * lineSpacing).sp,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                // The text Column takes weight(1f), which pushes the Switch to the end of the row;
                // the 56 dp minimum height keeps the row a comfortable touch size.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("Keep screen awake", style = MaterialTheme.typography.bodyLarge)
                        Text("While a hymn is open", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Like the sliders, the switch shows the stored value, so its checked state
                    // flips only after the write comes back through the listener.
                    Switch(
                        checked = keepAwake,
                        onCheckedChange = { preferences.edit().putBoolean("reader_keep_awake", it).apply() },
                        modifier = Modifier.semantics { contentDescription = "Keep screen awake while reading" },
                    )
                }
                Text("Turn your device sideways for a clear, full-screen hymn. Hold the page to open reading tools.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            SettingsCard("Hymnbook", AppIcon.Book) {
                Text("Lyrics are always available offline. Sheet music stays on your device when you update the app.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                // This when has no else branch and is used as a value, so it compiles only because
                // these three cases cover every ScoreDownloadMode value; adding a mode will
                // require a new subtitle here.
                val scoreSubtitle = when (scoreStatus.mode) {
                    ScoreDownloadMode.MANUAL -> "Download when you choose"
                    ScoreDownloadMode.ON_DEMAND -> "Download automatically when you select Notes"
                    ScoreDownloadMode.ALL -> "Keep all sheet music offline"
                }
                SettingsAction("Manage sheet music", scoreSubtitle, AppIcon.Download, onContent)
                // A count such as "12 of 40 pages saved" appears only when totalCount is above
                // zero; otherwise a prompt is shown, so "0 of 0" never appears.
                Text(
                    if (scoreStatus.totalCount > 0) "${scoreStatus.downloadedCount} of ${scoreStatus.totalCount} pages saved" else "Open sheet music settings to see your downloads",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        item {
            SettingsCard("Your data", AppIcon.Bookmark) {
                Text("Back up your favorites, reading history and service lists. Audio recordings and sheet music files are not included.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                SettingsAction("Save a backup", "Choose where to save your personal data", AppIcon.Upload, onBackup)
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                SettingsAction("Restore a backup", "Open a previously saved backup file", AppIcon.Download, onRestore)
            }
        }
        // The audio card's content is a stored lambda from SettingsScreenSingletons, passed as the
        // item's content instead of being written inline.
        item(content = SettingsScreenSingletons.hymnAudioCardItem)
        item {
            SettingsCard("About", AppIcon.Info) {
                Text("Hymn Companion", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text("Favorite Songs of the Church", fontFamily = FontFamily.Serif, style = MaterialTheme.typography.bodyLarge)
                Text("Preview edition. Lyrics are being proofread. Three pages of hymn 229 use reconstructed scores with restored lyrics. Nine entries have lyrics only.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The subtitle is fixed text, and tapping the row only calls onUpdates.
                SettingsAction("Check for updates", "Version 0.4.1", AppIcon.Link, onUpdates)
            }
        }
    }
}

/**
 * Draws one rounded card with an icon and title row, followed by the caller's content in the same
 * Column with 12 dp spacing. content is a ColumnScope lambda, so callers can use Column-only
 * modifiers such as weight, as the keep-awake row does.
 */
@Composable
fun SettingsCard(title: String, icon: AppIcon, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                HymnIcon(icon, Modifier.size(21.dp), MaterialTheme.colorScheme.primary)
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            content()
        }
    }
}

/**
 * Draws a full-width tappable row with an icon, a title over a subtitle, and a trailing chevron,
 * and calls onClick when tapped.
 */
@Composable
private fun SettingsAction(title: String, subtitle: String, icon: AppIcon, onClick: () -> Unit) {
    // clickable comes before padding in the modifier chain, so the tap target and ripple cover the
    // 7 dp vertical padding as well as the 56 dp minimum height.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick).padding(vertical = 7.dp),
    ) {
        HymnIcon(icon, Modifier.size(23.dp), MaterialTheme.colorScheme.primary)
        // weight(1f) gives the text Column all the width the two icons do not use, so the chevron
        // stays at the right edge however long the text is.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        HymnIcon(AppIcon.ChevronRight, Modifier.size(17.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
