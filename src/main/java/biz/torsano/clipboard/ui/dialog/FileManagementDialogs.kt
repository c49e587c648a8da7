/*
 * Renders the file management dialogs from view model state: the file list dialog appears while
 * the show flag is true, and the delete confirmation appears whenever a file is selected. The two
 * checks are independent, so both dialogs can be on screen together. Every user action is
 * forwarded to a view model method rather than handled here.
 */
package biz.torsano.clipboard.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import biz.torsano.clipboard.ui.components.FileDeleteConfirmDialog
import biz.torsano.clipboard.ui.components.FileManagementDialog
import biz.torsano.clipboard.ui.viewmodel.ScratchPadViewModel

/**
 * Shows the file management dialog and the delete confirmation dialog
 * driven by the view model's state.
 */
@Composable
fun renderDialogs(viewModel: ScratchPadViewModel) {
    // The empty initial list lets the dialog render before the flow's first emission.
    val fileEntries = viewModel.files.collectAsState(initial = emptyList())
    val isUploading = viewModel.isUploadingFile
    val showFileDialog = viewModel.showFileDialog
    // A non-null selection, set through the item's secondary action, is what opens the
    // confirmation; dismissing it clears the selection again.
    val selectedFileForDeletion = viewModel.selectedFile
    
    // File management dialog
    if (showFileDialog.value) {
        FileManagementDialog(
            list = fileEntries.value,
            isUploading = isUploading.value,
            onUpload = { viewModel.uploadFile() },
            onCancel = { viewModel.cancelUpload() },
            onItemClick = { viewModel.downloadFile(it) },
            onItemSecondary = { file -> viewModel.selectFile(file) },
            onConfirm = { viewModel.hideFileDialog() }
        )
    }
    
    // Delete confirmation dialog
    selectedFileForDeletion.value?.let { file ->
        FileDeleteConfirmDialog(
            entry = file,
            onConfirm = { viewModel.deleteFile(it) },
            onDismiss = { viewModel.clearSelectedFile() }
        )
    }
}
