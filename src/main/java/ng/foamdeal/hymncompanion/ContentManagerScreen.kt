package ng.foamdeal.hymncompanion

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The sheet music manager: the download mode, what is saved, and the bulk actions (download all,
 * pause, import from an existing APK). Everything shown comes from ScoreContent.state.
 */
@Composable
fun ContentManagerScreen(onBack: () -> Unit) {
    val context = LocalContext.current.applicationContext
    val state by ScoreContent.state.collectAsState()
    LaunchedEffect(Unit) { ScoreContent.startInitialize(context) }
    // A dismissed picker gives null and starts nothing.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) ScoreContent.startImport(context, uri)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Back" }) {
                HymnIcon(AppIcon.Back)
            }
            Text("Sheet music", style = MaterialTheme.typography.titleLarge)
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(content = offlineIntroItem)
            item {
                Column {
                    ScoreDownloadMode.entries.forEach { mode ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = state.mode == mode,
                                    onClick = { ScoreContent.setMode(context, mode) },
                                    role = Role.RadioButton,
                                )
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = state.mode == mode, onClick = null)
                            Text(
                                when (mode) {
                                    ScoreDownloadMode.MANUAL -> "Download when you choose"
                                    ScoreDownloadMode.ON_DEMAND -> "Download automatically when you select Notes"
                                    ScoreDownloadMode.ALL -> "Keep all sheet music offline"
                                },
                                Modifier.padding(start = 12.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "${state.downloadedCount} of ${state.totalCount} pages saved",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "${ScoreContent.megabytes(state.downloadedBytes)} of ${ScoreContent.megabytes(state.totalBytes)} MB",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    val progress = state.progress
                    if (progress != null) {
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    } else if (state.busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Text(state.currentMessage, style = MaterialTheme.typography.bodyMedium)
                }
            }
            state.error?.let { error ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                        // The last bulk action is downloading everything.
                        Button(onClick = { ScoreContent.startDownloadAll(context) }, content = retryLabel)
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { ScoreContent.startDownloadAll(context) }, modifier = Modifier.fillMaxWidth()) {
                        HymnIcon(AppIcon.Download, Modifier.size(18.dp))
                        Text("Download all sheet music", Modifier.padding(start = 8.dp))
                    }
                    if (state.busy) {
                        OutlinedButton(onClick = { ScoreContent.pause() }, modifier = Modifier.fillMaxWidth(), content = pauseDownloadsLabel)
                    }
                    if (state.mode != ScoreDownloadMode.MANUAL) {
                        OutlinedButton(
                            onClick = { ScoreContent.setMode(context, ScoreDownloadMode.MANUAL) },
                            modifier = Modifier.fillMaxWidth(),
                            content = stopAutomaticDownloadsLabel,
                        )
                    }
                    OutlinedButton(
                        onClick = { importLauncher.launch(arrayOf("application/vnd.android.package-archive", "*/*")) },
                        modifier = Modifier.fillMaxWidth(),
                        content = importApkLabel,
                    )
                }
            }
        }
    }
}
