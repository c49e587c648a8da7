package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ConnectionState
import biz.torsano.clipboard.domain.model.FileEntry
import biz.torsano.clipboard.domain.model.RemoteCursor
import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.icons.TokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CollaborationService (
    private val tokenProvider: TokenProvider,
    internal val presence: PresenceSync,
    private val settingsService: StartupSettingsService,
    private val checkpointStore: CheckpointStore,
    private val scope: CoroutineScope,
    private val serverUrl: String,
    private val userId: String,
    private val syncClient: WebSocketProvider
){
    
   fun getSyncClient (): WebSocketProvider = syncClient
    internal val logger = CunningLogger.factory.getLogger(this)
    
    // Connection state
    internal val mutableConnectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()
    
    // Participant count
    internal val mutableParticipantCount = MutableStateFlow(0)
    val participantCount: StateFlow<Int> = mutableParticipantCount.asStateFlow()
    
    // Awareness / peers
    val peers: SharedFlow<Map<String, RemoteCursor>> = presence.awarenessStates
    
    // Time of the last batched content update; a reconnect waits until 3 seconds have passed since then
    private var lastUpdateTime: Long = 0
    internal var lastDisconnectTime: Long = 0
    
    private lateinit var errorListener: (String, Int) -> Unit
    
    // Coroutine jobs
    private var observerJob: Job? = null
    private var awarenessJob: Job? = null
    private var checkpointJob: Job? = null
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    
    /**
     * Updates the connection state and logs the change
     */
    internal fun setConnectionState(state: ConnectionState) {
        if (mutableConnectionState.value != state) {
            logger.info("COLLABORATION SERVICE: State changing from ${mutableConnectionState.value} to $state")
            mutableConnectionState.value = state
        }
    }
    
    /**
     * Sets an error listener to receive error messages from the server
     */
    fun setErrorListener(listener: (String, Int) -> Unit) {
        errorListener = listener
    }
    
    /**
     * Check if the user has write permissions based on their token
     * Returns true for an owner or for a viewer in a room that is not read-only, false otherwise or with no room
     */
    fun canWrite(): Boolean {
        // With no room there is no role to check, so writes are refused.
        val currentRoom = room ?: return false
        
        // Check based on token type, not just readonly flag
        // Owners should always have write access regardless of readonly flag
        // Viewers only have write access if readonly is false
        return when (currentRoom.tokenType) {
            Role.OWNER -> true  // Owners always have write access
            Role.VIEWER -> !currentRoom.isReadOnly  // Viewers only if not readonly
        }
    }
    
    // Data listener for incoming updates
    private var dataListener: ((String, ByteArray, Long) -> Unit)? = null

    fun setDataListener(listener: (String, ByteArray, Long) -> Unit) {
        this.dataListener = listener
    }

    private var connectionListener: ((Boolean, String?) -> Unit)? = null

    fun setConnectionListener(listener: (Boolean, String?) -> Unit) {
        this.connectionListener = listener
    }  
   
    /**
     * Starts observers for connection state, synced state and awareness
     */
    fun startObservers() {
        observerJob?.cancel()
        observerJob = scope.launch {
          // All three observers run under observerJob, so disconnect stops them together
          launch {
            // Observe connection state
            syncClient.getConnected().collect {
                connected ->
                if (connected) {
                    setConnectionState(ConnectionState.CONNECTED)
                    startAwareness()
                } else if (mutableConnectionState.value == ConnectionState.CONNECTED) {
                    setConnectionState(ConnectionState.DISCONNECTED)
                    mutableParticipantCount.value = 0
                    startReconnect()
                }
            }
            
          }
        
        // Observe synced state
          launch {
            syncClient.synced.collect(SyncStateCollector(this@CollaborationService))
          }
        
        // Observe awareness states
          launch {
            peers.collect(ClientCountCollector(this@CollaborationService))
          }
        }
    }
    
    /**
     * Starts awareness observers for content updates and heartbeat
     */
    private fun startAwareness() {
        awarenessJob?.cancel()
        awarenessJob = scope.launch {
            
            // Send initial awareness update with user information
            try {
                val initialAwarenessUpdate = presence.encodeLocalState()
                
                // An empty or null encoding means there is no local state to announce, so nothing
                // is sent.
                if (!initialAwarenessUpdate.isNullOrEmpty()) {
                    
                    syncClient.sendAwareness(initialAwarenessUpdate)
                    
                }
            } catch (e: Exception) {
                logger.warn("Error sending initial awareness update: ${e.message}")
            }
            
            // Debounce content updates to batch multiple rapid changes
            presence.versionEvents
                .debounce(300) // Batch all changes within a 300ms window
                .distinctUntilChanged()
                .collect { 
                    // The time of the last batch delays a later reconnect by up to 3 seconds; the
                    // batch's caret is sent as awareness.
                    lastUpdateTime = System.currentTimeMillis()
                    AwarenessUpdateCollector(this@CollaborationService).emit(it)
                }
        }
        
        // Heartbeat to keep users visible in awareness list
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            // The heartbeat ends for good once the socket reports disconnected before a beat; a
            // later reconnect restarts it through startAwareness.
            while (isActive && syncClient.isConnected) {
                try {
                    delay(10_000) // Send awareness every 10 seconds
                    // Skip this beat if the connection dropped while waiting
                    if (!syncClient.isConnected) {
                        
                        // continue re-checks the loop condition, which is then false, so this also
                        // ends the heartbeat.
                        continue
                    }
                    
                    val awarenessUpdate = presence.encodeLocalState()
                    if (!awarenessUpdate.isNullOrEmpty()) {
                        
                        syncClient.sendAwareness(awarenessUpdate)
                    }
                } catch (e: Exception) {
                    logger.warn("Error sending awareness heartbeat: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Starts the reconnection process with exponential backoff
     */
    internal fun startReconnect() {
        
        // Cancel any existing reconnect job
        reconnectJob?.cancel()
        
        reconnectJob = scope.launch {
            // Keep at least 3 seconds between the last content update and a reconnect
            val timeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime
            if (timeSinceLastUpdate < 3000) {
                val waitTime = 3000 - timeSinceLastUpdate
                delay(waitTime)
            }
            
            // Implement reconnection with exponential backoff
            var attempts = 0
            val maxAttempts = 5
            val initialDelayMs = 2000L // Start with 2 seconds
            val maxDelayMs = 60000L // Cap at 60 seconds
            
            // Each pass first stops if the room no longer wants auto-reconnect (including when
            // room was cleared by disconnect) or the socket came back on its own.
            while (isActive && attempts < maxAttempts) {
                // Check if we still have a valid room and should be reconnecting
                if (room?.isCollaborationEnabled != true || syncClient.isConnected) {
                    
                    break
                }
                
                attempts++
                
                // Only change state to CONNECTING after the first attempt
                if (attempts > 1) {
                    // The first attempt leaves the state at DISCONNECTED, which the observer set
                    // just before this job started.
                    mutableConnectionState.value = ConnectionState.CONNECTING
                }
                logger.debug("Reconnection attempt $attempts/$maxAttempts")
                
                // Calculate delay with exponential backoff and jitter
                val baseDelay = initialDelayMs * (1L shl (attempts - 1))
                val jitter = (0.8 + Math.random() * 0.4).toFloat() // Random factor between 0.8 and 1.2
                // Jitter scales the base by 0.8 to 1.2, so attempt 5 waits between 25600 and 38400
                // ms; the cap only bounds the product.
                val delayMs = (baseDelay * jitter).toLong().coerceAtMost(maxDelayMs)
                
                logger.info("Waiting ${delayMs}ms before reconnection attempt $attempts")
                
                // Wait before attempting to reconnect
                delay(delayMs)
                
                // Check again if we should proceed
                if (!isActive || room?.isCollaborationEnabled != true || syncClient.isConnected) {
                    logger.info("Reconnection cancelled: conditions changed")
                    break
                }
                
                // Try to reconnect
                try {
                    syncClient.connect()
                    
                    // Give some time for the connection to establish
                    delay(2000)
                    
                    // Check connection status
                    if (syncClient.isConnected) {
                        logger.debug("Reconnection successful after $attempts attempts")
                        break
                    }
                } catch (e: Exception) {
                    logger.warn("Reconnection attempt $attempts failed: ${e.message}")
                    
                    // On the last attempt, notify the user
                    if (attempts >= maxAttempts) {
                        // Throws if no error listener was set, since the listener is lateinit.
                        errorListener("Failed to reconnect after $maxAttempts attempts. " +
                                "Please check your connection and try again.", 0)
                    }
                }
            }
            
            // All attempts failed: DISCONNECTED again, so a later connect() is not ignored
            if (!syncClient.isConnected) setConnectionState(ConnectionState.DISCONNECTED)
            // Inside its own coroutine the job is still active here, so this check does not clear
            // the reference; disconnect clears it.
            if (reconnectJob?.isActive == false) {
                reconnectJob = null
            }
        }
    }
    
    suspend fun sendCheckpoint() {
        try {
            // Fetch checkpoint data
            val update = checkpointStore.getCheckpointState()
            if (update != null) {
                logger.info("Sending checkpoint for room ${room?.id}")
                // The send runs in a launched coroutine, so this call returns before it completes
                // and send errors there are not caught by the try below.
                scope.launch {
                    // An empty room id is sent when no room is set.
                    syncClient.sendCheckpoint(room?.id ?: "", update)
                }
            }
        } catch (e: Exception) {
            logger.warn("Error sending checkpoint: ${e.message}")
        }
    }
    
    /**
     * Starts the periodic checkpoint sender
     */
    private fun startCheckpointing() {
        checkpointJob?.cancel()
        checkpointJob = scope.launch {
            while (isActive) {
                // The first checkpoint goes out 5 minutes after connecting, not immediately.
                delay(5 * 60 * 1000) // Save checkpoint every 5 minutes
                
                // A skipped beat while offline is not retried until the next 5-minute tick.
                if (syncClient.isConnected && room != null) {
                    try {
                        // Fetch checkpoint data inside coroutines
                        val update = checkpointStore.getCheckpointState()
                        if (update != null) {
                            logger.info("Sending checkpoint for room ${room?.id}")
                            syncClient.sendCheckpoint(room?.id ?: "", update)
                        }
                    } catch (e: Exception) {
                        logger.warn("Error sending checkpoint: ${e.message}")
                    }
                }
            }
        }
    }
    
    // Room of the current connection
    internal var room: Room? = null
    
    /**
     * Connects to the sync server for the given room
     */
    fun connect(room: Room) {
        try {
            // Skip if already connecting or connected
            if (connectionState.value != ConnectionState.DISCONNECTED) {
                return
            }
            
            // Set connecting state and save parameters
            setConnectionState(ConnectionState.CONNECTING)
            // The room is stored before token lookup so canWrite and reconnect see it even if the
            // token check below fails.
            this.room = room
            
            val settings = settingsService.getSettings()
            val clientId = settings.clientId
            
            // Connect to the server
            var token = when (room.tokenType) {
                Role.OWNER -> {
                    room.roomToken
                }
                Role.VIEWER -> {
                    room.viewerToken
                }
            }
            
            // A missing token for the role throws here and is caught below, leaving the state
            // DISCONNECTED with no listeners registered.
            if (token == null) {
                val error = "No valid token found for token type ${room.tokenType}"
                throw IllegalStateException(error)
            }
            
            syncClient.configure(
                serverUrl,
                userId,
                room.id,
                token,
                room.creatorUserId,
                room.collaborationKey,
                room.isReadOnly,
                clientId
            )
            
            // Create listeners before connecting to avoid race conditions
            
            registerListeners()
            // disconnect() stops the observers; a later connect starts them again
            if (observerJob?.isActive != true) {
                startObservers()
            }
            
            syncClient.connect()
            // A first connection that fails never raises the connected flag: after 10 s the state
            // goes back to DISCONNECTED and the backoff reconnect takes over.
            scope.launch {
                delay(10_000)
                if (!syncClient.isConnected && this@CollaborationService.room === room &&
                    mutableConnectionState.value == ConnectionState.CONNECTING && reconnectJob?.isActive != true) {
                    setConnectionState(ConnectionState.DISCONNECTED)
                    startReconnect()
                }
            }
            // Only owners send periodic checkpoints; viewers never start this job.
            if (room.tokenType == Role.OWNER) {
                startCheckpointing()
            }
        } catch (e: Exception) {
            logger.warn("Error creating provider: ${e.message}")
            setConnectionState(ConnectionState.DISCONNECTED)
            mutableParticipantCount.value = 0
        }
    }
    
    /**
     * Disconnects from the sync server and cleans up resources
     */
    fun disconnect() {
        // Cancel all jobs
        observerJob?.cancel()
        observerJob = null
        
        awarenessJob?.cancel()
        awarenessJob = null
        
        heartbeatJob?.cancel()
        heartbeatJob = null
        
        checkpointJob?.cancel()
        checkpointJob = null
        
        reconnectJob?.cancel()
        reconnectJob = null
        
        syncClient.disconnect()
        
        
        // Update state
        mutableConnectionState.value = ConnectionState.DISCONNECTED
        mutableParticipantCount.value = 0
        // Clearing room also stops any reconnect loop at its next check.
        room = null
    }
    
    fun setRoom(room: Room) {
        this.room = room
    }
    
    /**
     * Leaves the given room and disconnects, properly cleaning up the current connection
     */
    fun switchRoom(room: Room) {
        // Send leave message and delete the room unless it is persistent
        if(syncClient.isConnected) {
            syncClient.sendLeave()
            // The room passed in decides whether it is deleted, so callers pass the room being
            // left.
            if (!room.isImported) {
                syncClient.deleteRoom()
            }
        }
        disconnect()
    }
    
    /**
     * Registers listeners on the socket for updates and awareness
     */
    private fun registerListeners() {
        syncClient.setOnUpdate { roomId, data, version ->
            dataListener?.invoke(roomId, data, version)
        }

        syncClient.setOnAwareness { states ->
            scope.launch {
                presence.applyRemoteStates(states)
            }
           
        }
        
        // Subscribe to room-specific client count updates
        syncClient.setOnClientCount { activeConnections ->
            // Update the participant count
            mutableParticipantCount.value = activeConnections
        }
        
        // Server errors go to the lateinit listener, which must be set before connecting.
        // A 404 means the room is gone (deleted by its owner): the session ends, no reconnect follows.
        syncClient.setOnServerError { message, code ->
            if (code == 404) disconnect()
            errorListener(message, code)
        }

        syncClient.setOnRoomState { connectionState, errorMessage ->
            connectionListener?.invoke(connectionState, errorMessage)

        }
        
        
    }

    fun isConnected(): Boolean = syncClient.isConnected

    /**
     * Sends a presence message to the server
     */
    fun sendPresence(update: String) {
        syncClient.sendAwareness(update)
    }

    fun sendData(roomId: String, update: ByteArray) {
        if (!canWrite()) {
            logger.error("Write operation blocked: User does not have write permissions (token: ${room?.tokenType}, readonly: ${room?.isReadOnly})")
            // 403 is passed to the listener with the read-only message.
            errorListener("Room is in read-only mode. Only the owner can make changes.", 403)
            return
        }
        syncClient.sendUpdate(roomId, update)
    }

    /** Sends a leave message to the server **/
    fun sendLeave() {
        // Sends only a leave; the connection and jobs stay as they are.
        syncClient.sendLeave()
    }
    
    /**
     * Uploads a file to the server
     */
    suspend fun uploadFile(
        fileName: String,
        fileData: ByteArray,
        mimeType: String,
        timeoutMs: Long = 60000L,
        onProgress: ((String) -> Unit)? = null
    ): Result<FileEntry> {
        // Check write permissions
        if (!canWrite()) {
            logger.error("File upload blocked: User does not have write permissions")
            return Result.failure(Exception("Room is in read-only mode. Only the owner can upload files."))
        }
        
        // Attempt to upload the file with progress reporting
        return syncClient.uploadFile(fileData, fileName, mimeType, fileData.size.toLong(), timeoutMs, onProgress)
    }
    
    /**
     * Downloads a file from the server
     */
    suspend fun downloadFile(fileId: String, roomId: String, timeoutMs: Long = 60000L): Result<ByteArray> {
        // Only fileId and the timeout reach the client; roomId is not passed on.
        return syncClient.downloadFile(fileId, timeoutMs)
    }
    
    /**
     * Deletes a file of the room on the server
     */
    suspend fun deleteFile(fileId: Int, roomId: String, token: String, creatorUserId: String): Result<Boolean> {
        return syncClient.deleteFile(fileId, roomId, token, creatorUserId)
    }

}
