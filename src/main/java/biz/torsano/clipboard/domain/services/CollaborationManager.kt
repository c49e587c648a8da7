package biz.torsano.clipboard.domain.services

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import biz.torsano.clipboard.domain.model.ConnectionState
import biz.torsano.clipboard.domain.model.FileEntry
import biz.torsano.clipboard.domain.model.RemoteCursor
import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.domain.repository.ScratchPadRepository
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.icons.Logger
import biz.torsano.clipboard.icons.RoomTokens
import biz.torsano.clipboard.icons.TokenProvider
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.ZonedDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The scratch pad's notes ("rooms") and their sharing: the only class the scratch pad view model
 * talks to. Local notes live in [repository]; the open note's text lives in [documentService]
 * (a CRDT document), whose full state is stored with the note on every change. A shared note is
 * synchronised through [connection].
 */
class CollaborationManager(
    internal val repository: ScratchPadRepository,
    private val tokenProvider: TokenProvider,
    internal val documentService: CheckpointStore,
    private val settingsService: StartupSettingsService,
    internal val updateQueue: ClipboardCoordinator,
    private val presence: PresenceSync,
    private val fileService: FileService,
    internal val connection: CollaborationService,
    private val scope: CoroutineScope,
    internal val tokenService: SubscriptionManager,
    private val baseUrl: String,
) {
    internal val logger = CunningLogger.getLogger(this)

    fun getLogger(): Logger = logger

    // Other names for the repository and the connection
    internal val localStore: ScratchPadRepository get() = repository
    internal val networkClient: CollaborationService get() = connection

    /**
     * A message for the user with a status code: 100 while a token is generated, codes of 400 and
     * above are errors (403 plan limits, 404 room gone, 500 no token).
     */
    data class StatusMessage(val message: String, val errorCode: Int, val isError: Boolean)

    /** The open note, a Compose state so that [SelectedItemObserver] sees its changes. */
    var currentItem: Room? by mutableStateOf(null)
        internal set

    internal val statusMessage = MutableStateFlow<Pair<String, Int>?>(null)
    val statusMessages: Flow<StatusMessage?> = statusMessage.map { status ->
        status?.let { (message, code) -> StatusMessage(message, code, code >= 400) }
    }

    private val mutableFiles = MutableStateFlow<List<FileEntry>>(emptyList())
    val files: StateFlow<List<FileEntry>> = mutableFiles.asStateFlow()

    /**
     * The open note's text when it is opened and after each remote change (the editor's own edits
     * are not echoed back, so fast typing is not overwritten). The replayed text is dropped once a
     * local edit supersedes it, so an editor opened later starts from its note's stored text.
     */
    private val remoteTexts = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 10)
    val remoteChangedIds: SharedFlow<String> = remoteTexts.asSharedFlow()
    val roomStates: SharedFlow<Map<String, RemoteCursor>> = connection.peers
    val connectionState: StateFlow<ConnectionState> = connection.connectionState
    val peerCount: StateFlow<Int> = connection.participantCount

    /** Local edits and remote updates go through one queue so that they apply in order. */
    private sealed class DocumentOp {
        class LocalEdit(val text: String, val cursor: Int, val id: String) : DocumentOp()
        class RemoteUpdate(val roomId: String, val update: ByteArray) : DocumentOp()
    }

    private val documentOps = Channel<DocumentOp>(Channel.UNLIMITED)

    // Held while the document is switched or changed, so an operation never spans two notes
    private val documentMutex = Mutex()

    // Set by the document's update callback during one operation: (update, text)
    private var lastDocumentUpdate: Pair<ByteArray, String>? = null

    init {
        documentService.setOnUpdate { update, content ->
            lastDocumentUpdate = update to content
        }
        connection.setErrorListener { message, code ->
            statusMessage.value = message to code
        }
        connection.setDataListener { roomId, data, _ ->
            documentOps.trySend(DocumentOp.RemoteUpdate(roomId, data))
        }
        connection.setConnectionListener { isReadOnly, updatedBy ->
            scope.launch { onRoomStateChanged(isReadOnly, updatedBy) }
        }
        connection.getSyncClient().setOnFilesChanged { entries ->
            mutableFiles.value = entries
        }
        scope.launch { processDocumentOps() }
        scope.launch { observeSelectedItem() }
        scope.launch { connection.connectionState.collect(ConnectionStateCollector2(this@CollaborationManager)) }
        scope.launch { documentService.updateFlow.collect(TitleCollector(this@CollaborationManager)) }
    }

    // ---- Listing, searching, finding ----

    fun listItems(page: Int, pageSize: Int): List<Room> = repository.loadPage(page, pageSize)

    fun observeItems(): Flow<List<Room>> = repository.observeAll()

    fun queryItems(query: String, page: Int, pageSize: Int): List<Room> =
        repository.search(query, page, pageSize)

    fun findItemById(id: String): Room? = repository.findById(id)

    // ---- Creating, selecting, editing, removing ----

    /**
     * A new note owned by this copy of the program: its CRDT state holds the text, it gets a new
     * collaboration key, and its creator is this installation's client id.
     */
    suspend fun createItem(title: String, content: String): Room {
        val (initialState, collaborationKey) = documentService.initializeFromText(content)
        val now = ZonedDateTime.now()
        val room = Room(
            id = UUID.randomUUID().toString(),
            title = title,
            content = content,
            crdtState = initialState,
            crdtVersion = "1.0",
            createdAt = now,
            lastModified = now,
            lastSyncTimestamp = null,
            isCollaborationEnabled = false,
            collaborationKey = collaborationKey,
            creatorUserId = settingsService.getSettings().clientId.toString(),
            roomToken = null,
            viewerToken = null,
            tokenType = Role.OWNER,
            isReadOnly = false,
            isImported = false
        )
        return withContext(ScopedService.ioDispatcher) { repository.save(room) }
    }

    /**
     * Opens the note in the document. Selecting the open note again only refreshes its fields, so
     * the document (and a live connection) survive the list's re-emissions.
     */
    suspend fun selectItem(item: Room?) {
        val previous = currentItem
        if (item == null) {
            if (previous != null) {
                connection.disconnect()
                documentService.clearDocument()
            }
            currentItem = null
            return
        }
        if (previous?.id == item.id) {
            currentItem = item
            return
        }
        if (previous != null && connection.connectionState.value != ConnectionState.DISCONNECTED) {
            connection.disconnect()
        }
        remoteTexts.resetReplayCache()
        mutableFiles.value = emptyList()
        documentMutex.withLock {
            documentService.initializeDocument(item)
            currentItem = item
            remoteTexts.emit(documentService.getSnapshot().second)
        }
        // Updates queued while offline in an earlier run
        updateQueue.loadPendingUpdates(item.id)
    }

    /**
     * Applies text typed in the editor to the open note; the note is stored with its full CRDT
     * state and, when shared, the change goes to the other copies.
     */
    fun applyLocalUpdate(text: String, cursor: Int, id: String) {
        documentOps.trySend(DocumentOp.LocalEdit(text, cursor, id))
    }

    /** The caret of the local user, shown to the other copies of a shared note. */
    fun updateCursor(position: Int) {
        presence.setVersion(position)
    }

    private suspend fun processDocumentOps() {
        for (op in documentOps) {
            try {
                documentMutex.withLock {
                    when (op) {
                        is DocumentOp.LocalEdit -> applyLocalEdit(op)
                        is DocumentOp.RemoteUpdate -> applyRemote(op)
                    }
                }
            } catch (e: Exception) {
                logger.warn("Error applying document change: ${e.message}")
            }
        }
    }

    private suspend fun applyLocalEdit(op: DocumentOp.LocalEdit) {
        val item = currentItem ?: return
        if (item.id != op.id) return
        lastDocumentUpdate = null
        documentService.updateDocument(op.text, op.cursor)
        val (update, content) = lastDocumentUpdate ?: return
        remoteTexts.resetReplayCache()
        persistDocument(item, content)
        if (item.isCollaborationEnabled) {
            if (connection.isConnected()) {
                connection.sendData(item.id, update)
            } else {
                // Sent when the connection is back (ConnectionStateCollector2)
                updateQueue.saveEntry(item.id, update, ByteArray(2))
            }
        }
    }

    private suspend fun applyRemote(op: DocumentOp.RemoteUpdate) {
        val item = currentItem ?: return
        if (item.id != op.roomId) return
        lastDocumentUpdate = null
        documentService.applyRemoteUpdate(op.update)
        val (_, content) = lastDocumentUpdate ?: return
        remoteTexts.emit(content)
        persistDocument(item, content)
    }

    /** Stores the note's text with the document's full state (not the last increment). */
    private suspend fun persistDocument(item: Room, content: String) {
        val fullState = documentService.getFullState()
        val time = ZonedDateTime.now()
        withContext(ScopedService.ioDispatcher) {
            updateDocument(item, DocumentUpdateResult(content, fullState), time)
        }
    }

    // Stores updated document content and CRDT state in the local store.
    private fun updateDocument(item: Room, crdtState: DocumentUpdateResult, time: ZonedDateTime?): Boolean =
        repository.updateContent(
            item.id,
            crdtState.content,
            crdtState.crdtState,
            time!!
        )

    // The open note's text as the document reports it
    internal fun onContentChanged(value: String) {
        val item = currentItem ?: return
        if (item.content != value && value.isNotEmpty()) {
            currentItem = item.copy(content = value)
        }
    }

    /**
     * Deletes a note. Imported notes are refused (false), as is an unknown id.
     */
    fun removeRoom(id: String): Boolean {
        val room = repository.findById(id) ?: return false
        if (room.isImported) return false
        if (currentItem?.id == id) {
            if (connection.connectionState.value != ConnectionState.DISCONNECTED) connection.disconnect()
            documentService.clearDocument()
            currentItem = null
        }
        updateQueue.removeItem(id)
        return repository.removeById(id)
    }

    /**
     * Flips the open note's read-only flag. A viewer of a shared note cannot change it.
     */
    suspend fun toggleReadOnly(): Boolean {
        val item = currentItem ?: return false
        if (item.tokenType == Role.VIEWER) return false
        val readOnly = !item.isReadOnly
        val updated = withContext(ScopedService.ioDispatcher) {
            repository.updateStatus(item.id, readOnly, ZonedDateTime.now())
        }
        if (!updated) return false
        val updatedItem = item.copy(isReadOnly = readOnly)
        if (currentItem?.id == item.id) currentItem = updatedItem
        if (item.isCollaborationEnabled) {
            connection.setRoom(updatedItem)
            connection.getSyncClient().sendRoomState(readOnly)
        }
        return true
    }

    /** A room state from the server (join or the owner's toggle). */
    private suspend fun onRoomStateChanged(isReadOnly: Boolean, updatedBy: String?) {
        val item = currentItem ?: return
        if (item.isReadOnly == isReadOnly) return
        withContext(ScopedService.ioDispatcher) {
            repository.updateStatus(item.id, isReadOnly, ZonedDateTime.now())
        }
        val updatedItem = item.copy(isReadOnly = isReadOnly)
        if (currentItem?.id == item.id) currentItem = updatedItem
        connection.setRoom(updatedItem)
        logger.debug("Room ${item.id} read-only=$isReadOnly (by ${updatedBy ?: "server"})")
    }

    fun clearStatusMessage() {
        statusMessage.value = null
    }

    fun disconnect() {
        connection.disconnect()
    }

    // ---- Sharing ----

    /**
     * Starts sharing the note: an API token first (TokenGenerationStep), then room tokens and the
     * connection (EnableCollaborationTask). Returns false when the note is not the open one.
     */
    fun toggleCollaboration(item: Room): Boolean {
        if (currentItem?.id != item.id) return false
        scope.launch { generateTokenAndStart(item) }
        return true
    }

    // TokenGenerationStep
    private suspend fun generateTokenAndStart(item: Room) {
        statusMessage.value = "Generating authentication token..." to 100
        // Collaboration starts only once a token is acquired; on failure the error message stays
        // showing.
        val tokenAcquired = tokenService.ensureApiToken()

        if (tokenAcquired) {
            statusMessage.value = null
            startCollaboration(item)
        } else {
            statusMessage.value = "Failed to generate authentication token. Please check your internet connection." to 500
        }
    }

    internal suspend fun startCollaboration(item: Room) {
        val tokens = try {
            withContext(Dispatchers.IO) { tokenProvider.getRoomTokens(item.id, item.isReadOnly) }
        } catch (e: Exception) {
            val message = e.message ?: "Failed to get room tokens"
            statusMessage.value = message to (if (message.startsWith("Access denied")) 403 else 500)
            return
        }
        enableCollaboration(item, tokens)
    }

    // EnableCollaborationTask
    private suspend fun enableCollaboration(item: Room, tokens: RoomTokens) {
        val snapshot = documentMutex.withLock {
            // Stops if another item became current while the tokens were fetched.
            if (currentItem?.id != item.id) return
            documentService.getSnapshot()
        }
        val stateBytes = snapshot.first
        val content = snapshot.second
        val now = ZonedDateTime.now()
        val database = repository

        val updated = withContext(ScopedService.ioDispatcher) {
            database.updateOptions(
                item.id,
                true,
                item.collaborationKey,
                tokens.ownerToken,
                tokens.viewerToken,
                Role.OWNER,
                tokens.isReadOnly,
                false,
                now
            )
        }

        // Room state is saved only when the sharing update reports success.
        if (updated) {
            withContext(ScopedService.ioDispatcher) {
                repository.updateContent(item.id, content, stateBytes, now)
            }
        }

        val updatedItem = item.copy(
            content = content,
            crdtState = stateBytes,
            crdtVersion = "1.0",
            lastModified = now,
            isCollaborationEnabled = true,
            roomToken = tokens.ownerToken,
            viewerToken = tokens.viewerToken,
            tokenType = Role.OWNER,
            isReadOnly = tokens.isReadOnly
        )

        // A failed sharing update leaves the current item and connection untouched.
        if (!updated) return

        val current = currentItem
        // Stops if another item became current while the snapshot and database writes ran.
        if (current?.id != item.id) return

        currentItem = updatedItem

        connectRoom(updatedItem)

        // Waits at most 50 × 100 ms, about five seconds, for the connection.
        var connectionAttempt = 0
        while (!connection.isConnected() && connectionAttempt < 50) {
            delay(100)
            connectionAttempt++
        }

        if (connection.isConnected()) {
            getLogger().debug("Sending complete state update when enabling collaboration for item ${item.id}")

            // An empty state is only logged: nothing is sent, queued or checkpointed.
            if (stateBytes.isNotEmpty()) {
                // The full state is sent, then queued, then checkpointed.
                connection.sendData(item.id, stateBytes)
                val emptyUpdate = ByteArray(2)
                updateQueue.saveEntry(item.id, stateBytes, emptyUpdate)
                connection.sendCheckpoint()
            } else {
                getLogger().error("Document state is empty when enabling collaboration")
            }
        } else {
            getLogger().warn("Failed to establish connection after waiting")
        }
    }

    /**
     * Stops sharing the note: leaves the room (the server deletes it unless the note is imported)
     * and marks the note local again.
     */
    fun stopCollaboration(id: String) {
        val room = repository.findById(id) ?: return
        scope.launch {
            withContext(Dispatchers.IO) { connection.switchRoom(room) }
            withContext(ScopedService.ioDispatcher) {
                repository.updateOptions(
                    room.id, false, room.collaborationKey, room.roomToken, room.viewerToken,
                    room.tokenType, room.isReadOnly, room.isImported, ZonedDateTime.now()
                )
            }
            if (currentItem?.id == id) currentItem = currentItem?.copy(isCollaborationEnabled = false)
            mutableFiles.value = emptyList()
        }
    }

    /** Connects the open shared note again (screen shown, note selected). */
    fun reconnectItem(item: Room) {
        scope.launch {
            val room = withContext(ScopedService.ioDispatcher) { repository.findById(item.id) } ?: item
            if (room.isCollaborationEnabled && currentItem?.id == room.id) {
                connectRoom(room)
            }
        }
    }

    private fun connectRoom(room: Room) {
        if (connection.connectionState.value == ConnectionState.DISCONNECTED) {
            connection.startObservers()
        }
        connection.connect(room)
    }

    // SelectedItemObserver: connects when the open note is (or becomes) shared
    private suspend fun observeSelectedItem() {
        // Emits only when the current item's id or online flag changes, so edits to other fields
        // don't reach the collector.
        snapshotFlow { currentItemState() }
            .distinctUntilChanged()
            .collect(PairUpdateCollector(this))
    }

    // Id and online flag of the current item, read separately each time
    private fun currentItemState(): Pair<String?, Boolean?> {
        return currentItem?.id to currentItem?.isCollaborationEnabled
    }

    // PairUpdateCollector: collector for (id, shared) changes of the open note
    private class PairUpdateCollector(private val owner: CollaborationManager) : FlowCollector<Pair<String?, Boolean?>> {
        private suspend fun handlePair(pair: Pair<String?, Boolean?>) {
            val (token, hasEditToken) = pair
            // Connects only when a token is present and the flag is exactly true; a null flag counts
            // as false.
            if (token != null && hasEditToken == true) {
                val item = owner.currentItem
                // With no current item, the update is ignored and nothing connects.
                if (item != null) {
                    owner.connectRoom(item)
                }
            }
        }

        override suspend fun emit(value: Pair<String?, Boolean?>) { handlePair(value) }
    }

    // ConnectionStateCollector2: collector for connection state changes
    private class ConnectionStateCollector2(private val owner: CollaborationManager) : FlowCollector<ConnectionState> {
        private suspend fun handleConnectionState(connectionState: ConnectionState) {
            val item = owner.currentItem
            // Only a transition reported as CONNECTED triggers a flush, and only when the current item
            // reports pending updates.
            if (connectionState == ConnectionState.CONNECTED && item != null && owner.hasPendingUpdates(item)) {
                // Flush any pending updates
                owner.logger.debug("Connection established, syncing pending updates for item ${item.id}")
                // Other connection states are ignored here, so pending updates wait for the next
                // CONNECTED emission.
                owner.syncPendingUpdates(item)
            }
        }

        override suspend fun emit(value: ConnectionState) { handleConnectionState(value) }
    }

    // TitleCollector: forwards every emitted title to the manager, with no duplicate filtering.
    private class TitleCollector(private val manager: CollaborationManager) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            manager.onContentChanged(value)
        }
    }

    private fun hasPendingUpdates(item: Room): Boolean = updateQueue.hasPendingUpdates(item.id)

    /** Edits made while offline: the full state carries all of them (merging is idempotent). */
    private suspend fun syncPendingUpdates(item: Room) {
        val fullState = documentService.getFullState()
        if (fullState.isNotEmpty()) {
            connection.sendData(item.id, fullState)
        }
        updateQueue.removeItem(item.id)
    }

    // ---- Share link and import ----

    /**
     * A link to the open shared note: room id, the viewer token, the room key and the creator id
     * (and the title), as query parameters under the server's base URL.
     */
    fun getShareableLink(): String? {
        val item = currentItem ?: return null
        if (!item.isCollaborationEnabled) return null
        val token = item.viewerToken ?: return null
        fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
        return "$baseUrl/join?roomId=${enc(item.id)}&token=${enc(token)}&key=${enc(item.collaborationKey)}" +
            "&creatorUserId=${enc(item.creatorUserId)}&title=${enc(item.title)}"
    }

    /** The parameters of a share link, or null when one of the four is missing. */
    fun parseQueryParams(link: String): Map<String, Any>? {
        val query = try {
            URI(link.trim()).rawQuery
        } catch (e: Exception) {
            null
        } ?: return null
        val params = query.split("&").mapNotNull { part ->
            val index = part.indexOf('=')
            if (index <= 0) null
            else URLDecoder.decode(part.substring(0, index), Charsets.UTF_8) to
                URLDecoder.decode(part.substring(index + 1), Charsets.UTF_8)
        }.toMap()
        if (listOf("roomId", "token", "key", "creatorUserId").any { params[it].isNullOrBlank() }) return null
        return params
    }

    /** Adds the shared note of a link as an imported viewer note (or refreshes a known one). */
    suspend fun importRoom(params: Map<String, Any>): Room {
        val roomId = params["roomId"] as String
        val token = params["token"] as String
        val key = params["key"] as String
        val creatorUserId = params["creatorUserId"] as String
        val title = (params["title"] as? String)?.takeIf { it.isNotBlank() } ?: "Shared Note"
        val now = ZonedDateTime.now()
        return withContext(ScopedService.ioDispatcher) {
            val existing = repository.findById(roomId)
            if (existing != null) {
                if (existing.tokenType == Role.VIEWER) {
                    repository.updateOptions(
                        roomId, true, key, existing.roomToken, token, Role.VIEWER,
                        existing.isReadOnly, true, now
                    )
                }
                repository.findById(roomId) ?: existing
            } else {
                repository.save(
                    Room(
                        id = roomId,
                        title = title,
                        content = "",
                        crdtState = ByteArray(0),
                        crdtVersion = "1.0",
                        createdAt = now,
                        lastModified = now,
                        lastSyncTimestamp = null,
                        isCollaborationEnabled = true,
                        collaborationKey = key,
                        creatorUserId = creatorUserId,
                        roomToken = null,
                        viewerToken = token,
                        tokenType = Role.VIEWER,
                        isReadOnly = false,
                        isImported = true
                    )
                )
            }
        }
    }

    // ---- Files of a shared note ----

    suspend fun uploadFile(
        fileName: String,
        fileData: ByteArray,
        mimeType: String,
        onFileEntryAdded: (String) -> Unit
    ): Result<FileEntry> =
        connection.uploadFile(fileName, fileData, mimeType, 60000L, onFileEntryAdded)

    /** Cancels a running upload by the id the upload reported. */
    fun cancelUpload(uploadId: String) {
        connection.getSyncClient().cancelUpload(uploadId)
    }

    suspend fun downloadFile(item: Room, fileEntry: FileEntry): Result<Pair<ByteArray, String>> =
        connection.downloadFile(fileEntry.id.toString(), item.id).map { bytes -> bytes to fileEntry.fileName }

    suspend fun deleteFile(fileId: Int): Result<Boolean> {
        val item = currentItem ?: return Result.failure(IllegalStateException("No note selected"))
        val token = (if (item.tokenType == Role.OWNER) item.roomToken else item.viewerToken)
            ?: return Result.failure(IllegalStateException("No token for this room"))
        return connection.deleteFile(fileId, item.id, token, item.creatorUserId)
    }
}
