package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.icons.CunningLogger
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service for handling file transfer operations using AWT FileDialog.
 */
class FileTransferService(private val appName: String = "Cunning Clipboard") {
    private val logger = CunningLogger.create(this)
    /**
     * Show file picker dialog to select a file for upload.
     * Returns the selected file, or null if cancelled.
     */
    suspend fun pickFile(): File? =
        withContext(Dispatchers.IO) {
            // Every exception is logged and turned into null, so callers cannot tell an error from
            // a cancelled dialog.
            try {
                var selectedFile: File? = null
                                
                // A throwaway Frame serves as the dialog owner and is disposed once the modal
                // dialog returns.
                val frame = Frame()
                val fileDialog = FileDialog(frame, "Select File to Upload", FileDialog.LOAD)
                // Showing the modal dialog blocks this IO thread until the user closes it.
                fileDialog.isVisible = true
                
                if (fileDialog.directory != null && fileDialog.file != null) {
                    selectedFile = File(fileDialog.directory, fileDialog.file)
                }
                frame.dispose()
                
                // Validate the selected file
                if (selectedFile != null && selectedFile.exists() && selectedFile.canRead()) {
                    selectedFile
                } else {
                    null
                }
            } catch (e: Exception) {
                logger.warn("Error picking file: ${e.message}")
                null
            }
        }
    
    /**
     * Show save file dialog with proposed filename.
     * Returns the selected save location, or null if cancelled.
     */
    suspend fun saveFile(proposedFilename: String, content: ByteArray): File? =
        withContext(Dispatchers.IO) {
            try {
                var saveFile: File? = null
                
                val frame = Frame()
                val fileDialog = FileDialog(frame, "Save File", FileDialog.SAVE)
                // Pre-fills the suggested name; the user may change both name and folder.
                fileDialog.file = proposedFilename
                fileDialog.isVisible = true
                
                if (fileDialog.directory != null && fileDialog.file != null) {
                    saveFile = File(fileDialog.directory, fileDialog.file)
                }
                frame.dispose()
                
                // Write the file if one was selected
                if (saveFile != null) {
                    // outputStream() creates or overwrites the file; use closes it even if writing
                    // fails.
                    saveFile.outputStream().use { fos ->
                        fos.write(content)
                        fos.flush()
                    }
                    saveFile
                } else {
                    null
                }
            } catch (e: Exception) {
                // A failed write is rethrown so the caller can report it; other errors yield null.
                logger.warn("Error saving file: ${e.message}")
                if (e is IOException) throw e
                null
            }
        }
}
