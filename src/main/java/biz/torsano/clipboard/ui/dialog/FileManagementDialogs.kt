package biz.torsano.clipboard.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import biz.torsano.clipboard.ui.components.FileDeleteConfirmDialog
import biz.torsano.clipboard.ui.components.FileManagementDialog
import biz.torsano.clipboard.ui.viewmodel.ScratchpadViewModel

/**
 * Shows the file management dialog and the delete confirmation dialog
 * driven by the view model's state.
 */
@Composable
fun renderDialogs(viewModel: ScratchpadViewModel) {
    // Starts from an empty list, so the dialog renders with no entries until the flow emits its
    // first value.
    val fileEntries = viewModel.fileEntries.collectAsState(initial = emptyList())
    val isUploading = viewModel.isUploading
    val showFileDialog = viewModel.showFileDialog
    val selectedFileForDeletion = viewModel.selectedFileForDeletion
    
    // File management dialog
    if (showFileDialog.value) {
        FileManagementDialog(
            files = fileEntries.value,
            isUploading = isUploading.value,
            onUploadFile = { viewModel.uploadFile() },
            onProcessPendingUpload = { viewModel.processPendingUpload() },
            onDownloadFile = { viewModel.downloadFile(it) },
            onDeleteFile = { file -> viewModel.selectFile(file) },
            onDismiss = { viewModel.hideFileDialog() }
        )
    }
    
    // Delete confirmation dialog
    selectedFileForDeletion.value?.let { file ->
        FileDeleteConfirmDialog(
            file = file,
            onConfirm = { viewModel.deleteFile(it) },
            onDismiss = { viewModel.clearSelectedFile() }
        )
    }
}
