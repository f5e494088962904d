package ng.foamdeal.hymncompanion

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * If the QR code can't be made, the dialog shows the error and offers only Close.
 */
@Composable
fun QrShareDialog(title: String, payload: String, onDismiss: () -> Unit) {
    // Read during composition because the Share click handler can't read LocalContext.
    val context = LocalContext.current
    // Rebuilt only when payload changes; runCatching turns a failure in qrBitmap into the error
    // text below instead of crashing.
    val qrImage = remember(payload) { runCatching { SharingSupport.qrBitmap(payload) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            qrImage.getOrNull()?.let {
                // Shares the raw payload as plain text, not the image.
                TextButton(onClick = { SharingSupport.sharePlainText(context, title, payload) }) {
                    Text("Share")
                }
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                qrImage.getOrNull()?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "QR code for $title",
                        modifier = Modifier.fillMaxWidth().sizeIn(maxHeight = 360.dp)
                    )
                    Text(
                        "Scan on another device with Hymn Companion installed. The shared hymn or service opens offline.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                } ?: Text(qrImage.exceptionOrNull()?.message ?: "This QR code could not be created.")
            }
        }
    )
}
