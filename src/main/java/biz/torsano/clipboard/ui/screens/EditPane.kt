/*
 * The edit window's content: text items open in the syntax-highlighting editor and are saved back
 * to the clipboard through ClipboardSubscriber.save; file and image items open in the hex editor
 * and are saved to their file (or a new one) through ClipboardSubscriber.saveFile.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.ui.components.HexEditorComponent
import biz.torsano.clipboard.ui.components.SyntaxHighlightingEditor
import biz.torsano.clipboard.ui.theme.CunningClipboardTheme
import biz.torsano.clipboard.viewmodel.ClipboardSubscriber
import java.io.File
import org.koin.java.KoinJavaComponent

/**
 * The subscriber is fetched from Koin once per composition. It holds the edited text, the saving
 * flag and the error state, which this pane only reads and forwards to.
 */
@Composable
fun EditPane(item: ClipboardItem, onBack: () -> Unit) {
    val subscriber = remember { KoinJavaComponent.getKoin().get<ClipboardSubscriber>() }
    // Loaded before the first frame, so the editor starts with the item's text.
    remember(item) { subscriber.loadItem(item) }
    val state = subscriber.uiState.collectAsState()

    CunningClipboardTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                // Files and images open in the hex editor, and every other content type opens in
                // the text editor.
                if (item.contentType == ContentType.FILES || item.contentType == ContentType.IMAGE) {
                    // A file item is written over its first path. An image without a path goes to
                    // the user's home directory under a name built from its item id, such as
                    // clipboard-image-42.png, so saving the same image again overwrites that file.
                    HexEditorComponent(
                        item = item,
                        onSave = { bytes ->
                            // A file item is saved over its first file; an image goes to a new file.
                            val target = item.filePaths?.firstOrNull()
                                ?: File(System.getProperty("user.home"), "clipboard-image-${item.itemId}.png").absolutePath
                            subscriber.saveFile(target, bytes, onBack)
                        },
                        onCancel = onBack,
                    )
                } else {
                    // The editor shows the subscriber's text and sends every change back to it, so
                    // the subscriber holds the only copy.
                    SyntaxHighlightingEditor(
                        text = state.value.editedText,
                        onTextChange = { subscriber.updateEditedText(it) },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End),
                    ) {
                        OutlinedButton(onClick = onBack, content = EditScreenLambdas.cancelLambda)
                        // Save stays disabled while a save is in progress, so a second click
                        // cannot start another.
                        Button(
                            onClick = { subscriber.save(onBack) },
                            enabled = !subscriber.isSaving.value,
                            content = EditScreenLambdas.okLambda,
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the themed surface. Both the dismiss request and the Close button
    // clear the error through the subscriber.
    if (subscriber.showErrorDialog.value) {
        AlertDialog(
            onDismissRequest = { subscriber.dismissErrorDialog() },
            confirmButton = {
                TextButton(onClick = { subscriber.dismissErrorDialog() }, content = EditScreenLambdas.closeLambda)
            },
            title = EditScreenLambdas.errorLambda,
            text = { Text(subscriber.errorMessage.value) },
        )
    }
}
