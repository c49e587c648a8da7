/*
 * Holds the editing state for one clipboard item and saves either the edited text or raw file
 * bytes in a coroutine. loadItem seeds the state, updateEditedText tracks typing, and save or
 * saveFile report failure through an error dialog state. Every change is written twice, into the
 * immutable EditViewState flow and into the three separate Compose MutableState fields, so both
 * kinds of observer see the same values. loadItem must run before save, since save reads the
 * loaded item.
 */
package biz.torsano.clipboard.viewmodel

import androidx.lifecycle.ViewModel
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.services.ClipboardService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * View model for handling clipboard item editing and updates
 */
class ClipboardSubscriber(
    private val store: ClipboardService
) : ViewModel() {

    // Coroutine scope on the main dispatcher for save operations
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * State for editing clipboard items
     */
    data class EditViewState(
        val item: ClipboardItem? = null,
        val editedText: String = "",
        val isSaving: Boolean = false,
        val showErrorDialog: Boolean = false,
        val errorMessage: String = ""
    )

    // State flow for editing
    private val editState = MutableStateFlow(EditViewState())

    /**
     * Read-only view of editState. Collectors get a new EditViewState on each update and cannot
     * write it.
     */
    val uiState: StateFlow<EditViewState> = editState.asStateFlow()

    /**
     * These three mirror the same-named fields of EditViewState. Any method that changes one side
     * must change the other to keep them equal.
     */
    val isSaving: MutableState<Boolean> = mutableStateOf(false)
    val showErrorDialog: MutableState<Boolean> = mutableStateOf(false)
    val errorMessage: MutableState<String> = mutableStateOf("")

    /**
     * Load a clipboard item for editing
     */
    fun loadItem(item: ClipboardItem) {
        // Replaces every field, so a dialog or saving flag left from a previous item is cleared. A
        // null plainText becomes an empty edit box.
        editState.update { currentState ->
            currentState.copy(
                item = item,
                editedText = item.plainText ?: "",
                isSaving = false,
                showErrorDialog = false,
                errorMessage = ""
            )
        }
        isSaving.value = false
        showErrorDialog.value = false
        errorMessage.value = ""
    }

    /**
     * Update the edited text
     */
    fun updateEditedText(text: String) {
        editState.update { currentState ->
            currentState.copy(editedText = text)
        }
    }

    /**
     * Save changes to the item
     */
    fun save(onSuccess: () -> Unit) {
        // The flag is raised before launching, so the UI sees saving at once rather than only
        // after the coroutine is dispatched.
        editState.update { currentState ->
            currentState.copy(isSaving = true)
        }
        isSaving.value = true

        scope.launch {
            try {
                // Throws if loadItem was never called. The resulting exception lands in the catch
                // below and shows as an error dialog.
                val item = editState.value.item!!
                // displayText, plainText and the text formats all get the edited text, so the
                // clipboard receives what was typed.
                val editedText = editState.value.editedText
                val textFormats = mapOf(
                    "public.utf8-plain-text" to editedText.toByteArray(Charsets.UTF_8),
                    "CF_UNICODETEXT" to editedText.toByteArray(Charsets.UTF_16LE) + ByteArray(2),
                    "text/plain;charset=utf-8" to editedText.toByteArray(Charsets.UTF_8),
                )
                val updatedItem = item.copy(
                    displayText = editedText,
                    plainText = editedText,
                    availableFormats = textFormats.keys.toList(),
                    formatData = ClipboardData(textFormats)
                )

                // A false result takes the error branch without throwing. onSuccess runs on the
                // scope's main dispatcher, and any exception it throws is caught below like a save
                // failure.
                store.reuseItem(updatedItem)
                        .also {
                            if (it) {
                                onSuccess()
                            } else {
                                val error = "Failed to save changes"
                                editState.update { currentState ->
                                    currentState.copy(
                                        isSaving = false,
                                        showErrorDialog = true,
                                        errorMessage = error
                                    )
                                }
                                errorMessage.value = error
                                showErrorDialog.value = true
                            }
                        }
            } catch (e: Exception) {
                // An exception with a null message falls back to this fixed text.
                val error = e.message ?: "An error occurred while saving"
                editState.update { currentState ->
                    currentState.copy(
                        isSaving = false,
                        showErrorDialog = true,
                        errorMessage = error
                    )
                }
                errorMessage.value = error
                showErrorDialog.value = true
            } finally {
                // Runs on success, failure and exception alike, so the saving flag is always
                // cleared once the coroutine ends.
                editState.update { currentState ->
                    currentState.copy(isSaving = false)
                }
                isSaving.value = false
            }
        }
    }

    /**
     * Dismiss the error dialog
     */
    fun dismissErrorDialog() {
        // Only the visibility flag is reset. errorMessage keeps its text until the next failure or
        // loadItem.
        editState.update { currentState ->
            currentState.copy(showErrorDialog = false)
        }
        showErrorDialog.value = false
    }

    /**
     * Save file data on the IO dispatcher
     */
    fun saveFile(fileName: String, fileData: ByteArray, onSuccess: () -> Unit) {
        editState.update { currentState ->
            currentState.copy(isSaving = true)
        }
        isSaving.value = true

        // Follows the same flow as save but never reads the loaded item, so it does not need
        // loadItem first.
        scope.launch {
            try {
                // The write runs on the IO dispatcher and the result comes back to the main
                // dispatcher. onSuccess and the state updates below therefore run on main.
                val result = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    writeBytesToFile(fileName, fileData)
                }

                if (result) {
                    onSuccess()
                } else {
                    val error = "Failed to save file"
                    editState.update { currentState ->
                        currentState.copy(
                            isSaving = false,
                            showErrorDialog = true,
                            errorMessage = error
                        )
                    }
                    errorMessage.value = error
                    showErrorDialog.value = true
                }
            } catch (e: Exception) {
                val error = e.message ?: "An error occurred while saving file"
                editState.update { currentState ->
                    currentState.copy(
                        isSaving = false,
                        showErrorDialog = true,
                        errorMessage = error
                    )
                }
                errorMessage.value = error
                showErrorDialog.value = true
            } finally {
                // Clears the flag on every path, including when withContext throws.
                editState.update { currentState ->
                    currentState.copy(isSaving = false)
                }
                isSaving.value = false
            }
        }
    }
}
