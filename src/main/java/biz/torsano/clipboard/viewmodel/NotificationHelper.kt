/*
 * Holds private Compose state for a ViewModel: three strings start empty, six string lists start
 * as empty lists, and three flags start false.
 */
package biz.torsano.clipboard.viewmodel

import androidx.lifecycle.ViewModel
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

class NotificationHelper : ViewModel() {
    private val query = mutableStateOf("")
    private val title = mutableStateOf("")
    private val message = mutableStateOf("")
    private val items = mutableStateOf(emptyList<String>())
    private val files = mutableStateOf(emptyList<String>())
    private val folders = mutableStateOf(
        emptyList<String>()
    )
    private val selected = mutableStateOf(emptyList<String>())
    private val pending = mutableStateOf(emptyList<String>())
    private val history = mutableStateOf(emptyList<String>())
    /**
     * Unlike the list holders above, this is a snapshot list changed in place.
     */
    private val events = mutableStateListOf<String>()
    /**
     * Refers to the same list object as events.
     */
    private val exposedEvents = events
    private val isLoading = mutableStateOf(false)
    private val isDialogOpen = mutableStateOf(false)
    private val isEnabled = mutableStateOf(false)
}
