/*
 * Keeps one client connection to a collaboration room open over an OkHttp WebSocket, encrypting
 * document updates, checkpoints and file chunks with the room key before sending and decrypting
 * them when they arrive. configure stores the room identity, and connect opens the socket with
 * those values in the subprotocol header. The listener then sends a join, starts the heartbeat and
 * routes each incoming message by its type field to a handler that feeds the registered callbacks
 * and the connected, synced and file-list state flows. File uploads and downloads are suspend
 * calls that park a callback in a concurrent map keyed by upload id or file name. Socket replies,
 * timeout jobs, cancellation and disconnect race to remove that entry, and the first to remove it
 * completes or abandons the caller. The HTTP client is shared by the socket and the REST calls for
 * deleting files and rooms, and it is rebuilt when the proxy or certificate settings change.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.AwarenessMessage
import biz.torsano.clipboard.domain.model.CheckpointData
import biz.torsano.clipboard.domain.model.CheckpointMessage
import biz.torsano.clipboard.domain.model.ErrorMessage
import biz.torsano.clipboard.domain.model.FileChunkMessage
import biz.torsano.clipboard.domain.model.FileChunkData
import biz.torsano.clipboard.domain.model.FileChunkResponseMessage
import biz.torsano.clipboard.domain.model.FileDownloadMessage
import biz.torsano.clipboard.domain.model.FileDownloadRequest
import biz.torsano.clipboard.domain.model.FileDownloadResponseMessage
import biz.torsano.clipboard.domain.model.FileEntry
import biz.torsano.clipboard.domain.model.FileTransferComplete
import biz.torsano.clipboard.domain.model.FileTransferCompleteMessage
import biz.torsano.clipboard.domain.model.FileTransferInfo
import biz.torsano.clipboard.domain.model.FileUpdateMessage
import biz.torsano.clipboard.domain.model.FileUploadMessage
import biz.torsano.clipboard.domain.model.FileUploadRequest
import biz.torsano.clipboard.domain.model.FileUploadResponseMessage
import biz.torsano.clipboard.domain.model.HeartbeatMessage
import biz.torsano.clipboard.domain.model.JoinMessages
import biz.torsano.clipboard.domain.model.LeaveData
import biz.torsano.clipboard.domain.model.LeaveMessage
import biz.torsano.clipboard.domain.model.ProxyType
import biz.torsano.clipboard.domain.model.RoomStateUpdateMessage
import biz.torsano.clipboard.domain.model.SyncMessage
import biz.torsano.clipboard.domain.model.TransferStatus
import biz.torsano.clipboard.domain.model.UpdateData
import biz.torsano.clipboard.domain.model.UpdateMessage
import biz.torsano.clipboard.icons.AesCrypto
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.icons.TrustedCertificates
import biz.torsano.clipboard.icons.installSocksAuthenticator

import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Takes a coroutine scope that owns the heartbeat, timeout and chunk-sending jobs, and a settings
 * service that is read on each client lookup. OkHttp delivers listener callbacks on its own
 * threads, so the fields below are touched from those threads, from the scope's dispatchers and
 * from callers.
 */
class WebSocketProvider(
    private val baseClient: OkHttpClient,
    private val scope: CoroutineScope,
    private val settingsStore: StartupSettingsService
) {

        private val logger = CunningLogger.getLogger(this)

        // Settings for the JSON instance used to parse incoming messages
        private fun configureJson(builder: JsonBuilder)
        {
                builder.encodeDefaults = true
                // With ignoreUnknownKeys the server can add fields without making decodeFromString
                // throw; without it onMessage would log and drop the whole message.
                builder.ignoreUnknownKeys = true
        }

        /**
         * Cached client, reused across connects and REST calls until the settings signature
         * changes; it stays null until the first getHttpClient call.
         */
        private var httpClient: OkHttpClient? = null

        /**
         * Signature of the settings the cached client was built from, compared on each lookup.
         */
        private var httpClientSettingsSignature: String? = null
        /**
         * Current socket. It is replaced on each connect and set to null by disconnect; the
         * listener callbacks compare against it by identity to ignore events from an older socket.
         */
        internal var webSocket: WebSocket? = null
        /**
         * Receives the room id, the decrypted bytes and the server timestamp, both for live
         * updates and for the checkpoint and updates in a sync, so the listener must accept full
         * states and incremental updates alike.
         */
        private var onUpdate: ((String, ByteArray, Long) -> Unit)? = null
        /**
         * Receives the text and numeric code from server error messages.
         */
        private var onServerError: ((String, Int) -> Unit)? = null
        private var onAwareness: ((JsonObject) -> Unit)? = null
        private var onClientCount: ((Int) -> Unit)? = null
        /**
         * Receives the read-only flag and the id of the client that set it; the id is null when
         * the state comes from a sync message.
         */
        private var onRoomState: ((Boolean, String?) -> Unit)?= null
        /**
         * Plain flag that gates every send and transfer; it is true from onOpen until disconnect,
         * close or failure.
         */
        private var connected = false
        /**
         * Set only at the end of handleSync and cleared together with connected.
         */
        private var isSynced = false
        private val mutex = Mutex()
        /**
         * Written at each point where connected changes, so observers of getConnected track the
         * same transitions.
         */
        private val connectedStateMutable = MutableStateFlow(false)
        private val connectedState = connectedStateMutable.asStateFlow()
        /**
         * Backs the synced property and follows isSynced.
         */
        private val syncedStateMutable = MutableStateFlow(false)
        private val syncedState = syncedStateMutable.asStateFlow()
        /**
         * Latest file list from sync, fileupdate or deleteFile; it starts empty.
         */
        private val filesStateMutable = MutableStateFlow<List<FileEntry>>(listOf())
        private val filesState = filesStateMutable.asStateFlow()
        private var onFilesChanged: ((List<FileEntry>) -> Unit)? = null

        private fun getHttpClient(): OkHttpClient
        {
                // Settings are read on every call, so a change takes effect at the next connect or
                // REST call; a socket that is already open keeps the client it was opened with.
                val settings = settingsStore.getSettings()
                // The signature covers every setting that buildHttpClient reads, including the
                // proxy password. Changing any listed field forces a new client on the next call,
                // since the authenticator captures the settings the client was built with.
                val signature = "${settings.proxyEnabled}-${settings.proxyHost}-${settings.proxyPort}-${settings.proxyType}-${settings.proxyUsername}-${settings.proxyPassword}-${settings.trustedCertificatePem}"
                // The client is rebuilt when nothing is cached or any listed setting differs;
                // otherwise the same client and its connection pool are reused.
                if (httpClient == null || httpClientSettingsSignature != signature)
                {
                        httpClient = buildHttpClient()
                        httpClientSettingsSignature = signature
                }
                // The field is non-null here because the branch above assigns it whenever it was
                // null.
                return httpClient!!
        }

        private fun buildHttpClient(): OkHttpClient
        {
                val builder = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)

                val settings = settingsStore.getSettings()
                // A proxy is used only when it is enabled and the host is non-blank; a blank host
                // with the flag on falls through to a direct connection.
                if (settings.proxyEnabled && settings.proxyHost.isNotBlank())
                {
                        val normalizedHost = normalizeUrl(settings.proxyHost)
                        // java.net.Proxy has no separate HTTPS or SOCKS version types, so HTTP and
                        // HTTPS both become an HTTP proxy and SOCKS4 and SOCKS5 both become SOCKS.
                        // As an expression the when must cover every ProxyType constant, so a new
                        // constant fails to compile until it is mapped here.
                        val proxyType = when (settings.proxyType)
                        {
                                ProxyType.HTTP, ProxyType.HTTPS -> Proxy.Type.HTTP
                                ProxyType.SOCKS4, ProxyType.SOCKS5 -> Proxy.Type.SOCKS
                        }

                        // A port outside 0 to 65535 makes this constructor throw
                        // IllegalArgumentException. That exception escapes connect, while
                        // deleteFile and deleteRoom catch it.
                        val proxy = Proxy(proxyType, InetSocketAddress(normalizedHost, settings.proxyPort))
                        builder.proxy(proxy)
                        logger.debug("WebSocketProvider using proxy: ${settings.proxyType.name} ${normalizedHost}:${settings.proxyPort}")
                        // Credentials are attached only when a user name is set; a password with a
                        // blank user name is ignored.
                        if (settings.proxyUsername.isNotBlank())
                        {
                                logger.debug("WebSocketProvider proxy authentication enabled for user: ${settings.proxyUsername}")
                                if (proxyType == Proxy.Type.SOCKS) {
                                        // For SOCKS the host and credentials are also passed to
                                        // installSocksAuthenticator. OkHttp's proxyAuthenticator
                                        // below answers HTTP proxy authentication challenges,
                                        // which a SOCKS handshake does not produce.
                                        installSocksAuthenticator(normalizedHost, settings.proxyUsername, settings.proxyPassword)
                                }
                                // Each challenge is answered by repeating the request with a Basic
                                // Proxy-Authorization header built from the settings captured when
                                // this client was built; the route argument is not consulted.
                                builder.proxyAuthenticator { route, response ->

                                        logger.debug("WebSocketProvider proxy authentication challenge received")
                                        val credential = Credentials.basic(settings.proxyUsername, settings.proxyPassword)

                                        response.request.newBuilder()
                                            .header("Proxy-Authorization", credential)
                                            .build()
                                }
                        }
                }
                else
                {
                        logger.debug("WebSocketProvider not using proxy (proxy disabled or host empty)")
                }

                // A custom certificate is applied only when PEM text is present; otherwise the
                // builder keeps OkHttp's default trust.
                if (settings.trustedCertificatePem.isNotBlank())
                {
                        TrustedCertificates.applyTrustedCertificate(builder, settings.trustedCertificatePem)
                }

                return builder.build()
        }

        /**
         * Read-only view of the connection state. It starts false, turns true in onOpen and
         * returns to false on disconnect, close or failure.
         */
        fun getConnected(): StateFlow<Boolean>
        {
                return connectedState
        }

        /**
         * True only between a processed sync message and the next disconnect or socket close.
         */
        val synced: StateFlow<Boolean>
                get() = syncedState

        /**
         * Connection parameters. They are empty or zero until configure is called, and connect
         * refuses to run while wsUrl, roomId or token is empty.
         */
        private var wsUrl: String = ""
        private var httpBaseUrl: String = ""
        internal var roomId: String = ""
        /**
         * Sent in the socket subprotocol header and as the bearer token for deleteRoom.
         */
        private var token: String = ""
        internal var creatorUserId: String = ""
        /**
         * Key passed to AesCrypto for every update, checkpoint and file chunk in both directions;
         * clients in a room must hold the same key to read each other's data.
         */
        private var encryptionKey: String = ""
        private var readOnly: Boolean = false
        /**
         * Sent as a decimal string in every outgoing message.
         */
        internal var clientId: Int = 0

        /**
         * Stores the values without touching the socket. Sends and handlers read these fields at
         * call time, so calling this while connected changes what later messages carry. The
         * credentials in the open socket's handshake header stay as they were until connect runs
         * again.
         */
        fun configure(
            wsUrl: String,
            httpBaseUrl: String,
            roomId: String,
            token: String,
            creatorUserId: String,
            encryptionKey: String,
            readOnly: Boolean,
            clientId: Int
                     )
        {
                this.wsUrl = wsUrl
                this.httpBaseUrl = httpBaseUrl
                this.roomId = roomId
                this.token = token
                this.creatorUserId = creatorUserId
                this.encryptionKey = encryptionKey
                this.readOnly = readOnly
                this.clientId = clientId
        }

        /**
         * If files are already known, the new listener is called at once with the current list, so
         * a listener registered after sync still receives it; with an empty list it waits for the
         * next change.
         */
        fun setOnFilesChanged(listener: ((List<FileEntry>) -> Unit))
        {
                onFilesChanged = listener
                if (filesStateMutable.value.isNotEmpty())
                        listener(filesState.value)
        }

        fun setOnServerError(listener: ((String, Int) -> Unit))
        {
                onServerError = listener
        }

        fun setOnRoomState(listener : ((Boolean, String?) -> Unit))
        {
                onRoomState = listener
        }

        fun connect()
        {
                // connect needs wsUrl, roomId and token. An empty creatorUserId or a zero clientId
                // is accepted and sent as it is.
                if (wsUrl.isEmpty() || roomId.isEmpty() || token.isEmpty())
                {
                        throw IllegalStateException("WebSocketProvider not properly configured. Call configure() first.")
                }

                // The previous socket, heartbeat and every pending transfer are torn down before
                // reconnecting. Pending upload and download callers are completed with a failure.
                disconnect()

                // disconnect has already cleared these flows; both stay false until the new
                // socket's onOpen and the sync that follows it.
                connectedStateMutable.value = false
                syncedStateMutable.value = false

                // The values travel as comma-separated subprotocol entries of the form name-value;
                // with clientId 7 the last entry is clientId-7.
                val headers = listOf(
                    "token-$token",
                    "roomId-$roomId",
                    "creatorUserId-$creatorUserId",
                    "clientId-$clientId"
                                    )

                val request = Request.Builder().url(wsUrl)
                    .header("Sec-WebSocket-Protocol", headers.joinToString(", "))
                    .build()

                logger.debug("WebSocketProvider attempting connection to: $wsUrl")

                // newWebSocket returns at once and connects in the background; onOpen or onFailure
                // reports the outcome later on an OkHttp thread. The socket is stored so the
                // listener callbacks can tell it apart from a replaced one.
                webSocket = getHttpClient().newWebSocket(request, createSocketListener())
        }

        fun disconnect()
        {
                logger.debug("WebSocketProvider.disconnect() called - current state: connected=$connected")
                // The heartbeat is cancelled first so that it cannot send on the socket that is
                // about to close.
                heartbeatJob?.cancel()
                heartbeatJob = null

                // Timeout jobs, chunk senders and transfer records are cleared for every transfer,
                // so no late chunk or timeout from this connection touches the next one.
                transferJobs.values.forEach { it.cancel() }
                transferJobs.clear()
                uploadJobs.values.forEach { it.cancel() }
                uploadJobs.clear()
                downloads.clear()
                // Callbacks are completed with a failure, so a suspended uploadFile or
                // downloadFile caller is resumed by disconnect itself. Each is removed before it is
                // called, so a timeout or completion racing with this cannot call it twice.
                val closed = Exception("Connection closed")
                uploadCallbacks.keys.toList().forEach { uploadCallbacks.remove(it)?.invoke(Result.failure(closed)) }
                downloadCallbacks.keys.toList().forEach { downloadCallbacks.remove(it)?.invoke(Result.failure(closed)) }

                if (webSocket != null)
                {
                        logger.debug("Closing WebSocket connection to room: $roomId")
                        // Close code 1000 means normal closure. Setting the field to null
                        // afterwards makes the stale-socket checks in onClosing and onClosed
                        // ignore this socket's close events, and makes later sends through
                        // webSocket?.send do nothing.
                        webSocket?.close(1000, "Normal closure")
                        webSocket = null
                }
                else
                {
                        logger.debug("WebSocket already null, nothing to close")
                }

                // Flags and flows are cleared even when there was no socket, so disconnect can be
                // called more than once.
                connected = false
                isSynced = false

                connectedStateMutable.value = false
                syncedStateMutable.value = false
                logger.debug("WebSocketProvider.disconnect() completed")
        }

        /**
         * Reads the plain flag rather than the flow; every send method and both transfer methods
         * check it first.
         */
        val isConnected: Boolean
                get() = connected

        fun setOnUpdate(listener: ((String, ByteArray, Long) -> Unit))
        {
                onUpdate = listener
        }

        fun setOnAwareness(listener: ((JsonObject) -> Unit))
        {
                onAwareness = listener
        }

        fun setOnClientCount(listener: ((Int) -> Unit))
        {
                onClientCount = listener
        }

        /**
         * Holds the single heartbeat loop; startHeartbeat and disconnect cancel any previous one.
         */
        private var heartbeatJob: Job? = null

        /**
         * While not connected the update is dropped without an error, so the caller gets no sign
         * that it was lost. Otherwise the bytes are encrypted with the room key and sent as JSON,
         * addressed with the configured room id and client id.
         */
        fun sendUpdate(roomId: String, update: ByteArray)
        {
                if (!isConnected) return
                val encryptedData = AesCrypto.encrypt(update, encryptionKey)
                val updateData = UpdateData(update = encryptedData)
                val updateMessage = UpdateMessage(
                    type = "update",
                    roomId = this.roomId,
                    clientId = clientId.toString(),
                    creatorUserId = creatorUserId,
                    data = updateData
                                                 )

                val json = Json.encodeToString(updateMessage)
                webSocket?.send(json)
        }

        /**
         * Sends a full encrypted state with type checkpoint. Like sendUpdate, it returns silently
         * when not connected and addresses the message with the configured room id.
         */
        fun sendCheckpoint(roomId: String, checkpointState: ByteArray)
        {
                if (!isConnected) return
                val encryptedState = AesCrypto.encrypt(checkpointState, encryptionKey)
                val checkpointMessage = CheckpointMessage(
                    type = "checkpoint",
                    roomId = this.roomId,
                    clientId = clientId.toString(),
                    creatorUserId = creatorUserId,
                    data = CheckpointData(checkpointState = encryptedState)
                                                         )

                val json = Json.encodeToString(checkpointMessage)
                webSocket?.send(json)
        }

        /**
         * The message is parsed with the lenient json property, not the local json declared below,
         * because that local is not yet in scope where the data argument is evaluated. Text that
         * is not a JSON object makes parseToJsonElement or jsonObject throw to the caller.
         * Awareness data is sent without encryption.
         */
        fun sendAwareness(message: String)
        {
                if (!isConnected) return
                val awarenessMessage = AwarenessMessage(
                    type = "awareness",
                    roomId = this.roomId,
                    clientId = clientId.toString(),
                    creatorUserId = creatorUserId,
                    data = json.parseToJsonElement(message).jsonObject
                                                       )

                val json = Json.encodeToString(awarenessMessage)
                webSocket?.send(json)
        }

        /**
         * Tells the server this client is leaving. The socket stays open until disconnect is
         * called.
         */
        fun sendLeave()
        {
                if (!isConnected) return
                val leaveMessage = LeaveMessage(
                    type = "leave",
                    roomId = roomId,
                    clientId = clientId.toString(),
                    creatorUserId = creatorUserId,
                    data = LeaveData()
                               )

                val json = Json.encodeToString(leaveMessage)
                webSocket?.send(json)
        }

        /**
         * Announces the read-only flag with this client's id as updatedBy and a local millisecond
         * timestamp; handleRoomStateUpdate reads the same two data fields from incoming
         * room_state_update messages.
         */
        fun sendRoomState(isReadOnly: Boolean)
        {
                if (!isConnected) return
                val roomStateMessage = RoomStateUpdateMessage(
                    type = "room_state_update",
                    roomId = roomId,
                    clientId = clientId.toString(),
                    creatorUserId = creatorUserId,
                    timestamp = System.currentTimeMillis(),
                    data = biz.torsano.clipboard.domain.model.RoomStateUpdateData(isReadOnly, clientId.toString())
                               )

                webSocket?.send(Json.encodeToString(roomStateMessage))
        }

        /**
         * The first heartbeat goes out at once, then one follows every 30 seconds. The loop checks
         * connected only after each delay, so after a close it may sleep up to 30 seconds before
         * ending unless disconnect cancels it first. Heartbeats carry creatorUserId system rather
         * than the configured creator.
         */
        private fun startHeartbeat()
        {
                heartbeatJob?.cancel()
                heartbeatJob = scope.launch {
                        while (isActive && connected)
                        {
                                val heartbeatMessage = HeartbeatMessage(
                                        type = "heartbeat",
                                        roomId = this@WebSocketProvider.roomId,
                                        clientId = this@WebSocketProvider.clientId.toString(),
                                        creatorUserId = "system"
                                                                       )
                                val json = Json.encodeToString(heartbeatMessage)
                                webSocket?.send(json)
                                delay(30_000) // Send heartbeat every 30 seconds
                        }
                }
        }

        /**
         * A new listener is created for each connect. onClosing, onClosed and onFailure compare
         * their socket with the current webSocket, so events from a socket that connect or
         * disconnect has already replaced cannot clear the state of the new one.
         */
        private fun createSocketListener(): WebSocketListener
        {
                return object : WebSocketListener()
                {

                        override fun onOpen(webSocket: WebSocket, response: Response)
                        {
                                logger.debug("WebSocket connected successfully to $wsUrl")
                                // From here sends are accepted, while isSynced stays false until
                                // the server's sync message arrives.
                                connected = true
                                connectedStateMutable.value = true

                                // Send join message
                                val joinMessage = JoinMessages(
                                    type = "join",
                                    roomId = roomId,
                                    clientId = clientId.toString(),
                                    creatorUserId = creatorUserId,
                                    timestamp = 0L
                                                              )
                                // The join goes through the callback's socket argument, which is
                                // the socket that just opened.
                                webSocket.send(Json.encodeToString(joinMessage))
                                logger.debug("WebSocket join message sent for room: $roomId")
                                // The heartbeat loop checks connected, so it starts once the socket
                                // is open.
                                startHeartbeat()
                        }

                        override fun onMessage(webSocket: WebSocket, text: String)
                        {
                                try
                                {
                                        // The text is parsed once to read type and then decoded
                                        // again into the typed message. A missing type gives null,
                                        // which matches no branch.
                                        val baseData = json.parseToJsonElement(text).jsonObject
                                        val type = baseData["type"]?.jsonPrimitive?.content

                                        // Types that are not listed here are ignored without any
                                        // log entry.
                                        when (type)
                                        {
                                                "update" ->
                                                {
                                                        val message = json.decodeFromString<UpdateMessage>(text)
                                                        handleUpdate(message)
                                                }

                                                "sync" ->
                                                {
                                                        val message = json.decodeFromString<SyncMessage>(text)
                                                        handleSync(message)
                                                }

                                                "awareness" ->
                                                {
                                                        val message = json.decodeFromString<AwarenessMessage>(text)
                                                        handleAwareness(message)
                                                }

                                                "clients" ->
                                                {
                                                        // The raw object is passed on, since there is no
                                                        // typed message for this type.
                                                        handleClients(baseData)
                                                }

                                                "error" ->
                                                {
                                                        val message = json.decodeFromString<ErrorMessage>(text)
                                                        handleError(message)
                                                }

                                                "delete" -> handleRoomDeleted()
                                                "fileupdate" ->
                                                {
                                                        val message = json.decodeFromString<FileUpdateMessage>(text)
                                                        handleFileUpdate(message)
                                                }

                                                "file_upload" ->
                                                {
                                                        val file = json.decodeFromString<FileUploadResponseMessage>(text)
                                                        handleUploadResponse(file)
                                                }

                                                "file_upload_complete" ->
                                                {
                                                        val file = json.decodeFromString<FileTransferCompleteMessage>(text)
                                                        handleUploadComplete(file)
                                                }

                                                "file_download" ->
                                                {
                                                        val file = json.decodeFromString<FileDownloadResponseMessage>(text)
                                                        handleDownloadResponse(file)
                                                }

                                                "file_download_chunk" ->
                                                {
                                                        val file = json.decodeFromString<FileChunkResponseMessage>(text)
                                                        handleFileChunk(file)
                                                }

                                                "file_download_complete" ->
                                                {
                                                        val file = json.decodeFromString<FileTransferCompleteMessage>(text)
                                                        handleDownloadComplete(file)
                                                }

                                                "room_state_update" ->
                                                {
                                                        val message = json.decodeFromString<RoomStateUpdateMessage>(text)
                                                        handleRoomStateUpdate(message)
                                                }
                                        }
                                }
                                catch (e: Exception)
                                {
                                        // This catch covers parse errors, decryption errors and
                                        // listener exceptions alike, so one bad message is logged
                                        // and dropped while the socket stays open. Only the
                                        // exception message is logged.
                                        logger.warn("Error parsing WebSocket message: ${e.message}")
                                }
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String)
                        {
                                logger.info("WebSocket closing: $code - $reason")
                                // onClosing fires when the server starts the close handshake;
                                // clearing the state here already stops sends before onClosed
                                // arrives.
                                if (webSocket !== this@WebSocketProvider.webSocket) return
                                connected = false
                                isSynced = false
                                connectedStateMutable.value = false
                                syncedStateMutable.value = false
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String)
                        {
                                logger.info("WebSocket closed: $code - $reason")
                                // This repeats the reset from onClosing. Whichever callback comes
                                // first clears the state, and the second one changes nothing.
                                if (webSocket !== this@WebSocketProvider.webSocket) return
                                connected = false
                                isSynced = false
                                connectedStateMutable.value = false
                                syncedStateMutable.value = false
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?)
                        {
                                // Known exception types get a short label for the log, and any
                                // other throwable falls into the generic connection error.
                                val errorMessage = when (t)
                                {
                                        is UnknownHostException -> "Unknown host: ${t.message}"
                                        is ConnectException -> "Connection refused: ${t.message}"
                                        is SocketTimeoutException -> "Connection timeout: ${t.message}"
                                        else -> "Connection error: ${t.message}"
                                }

                                logger.warn("WebSocket connection failed to $wsUrl - $errorMessage")
                                if (response != null)
                                {
                                        logger.warn("WebSocket failure response: ${response.code} ${response.message}")
                                }
                                // The logging above runs even for a replaced socket; only the
                                // state reset is limited to the current one. Pending transfers are
                                // not failed here: the chunk loop stops at its next connected
                                // check, and callers end through their timeouts or the next
                                // disconnect.
                                if (webSocket !== this@WebSocketProvider.webSocket) return

                                connected = false
                                isSynced = false
                                connectedStateMutable.value = false
                                syncedStateMutable.value = false
                        }
                    }
        }

        /**
         * An exception from decrypt propagates to the catch in onMessage, and the update is
         * dropped. The listener receives the configured roomId rather than the room named in the
         * message.
         */
        private fun handleUpdate(message: UpdateMessage)
        {
                val encryptedData = message.data.update
                val timestamp = message.timestamp
                val decryptedUpdate = AesCrypto.decrypt(encryptedData, encryptionKey)

                onUpdate?.invoke(roomId, decryptedUpdate, timestamp)
        }

        private fun handleSync(message: SyncMessage)
        {
                // A sync message without data is ignored entirely, and synced stays false.
                val messageData = message.data ?: return

                // The checkpoint is applied before the incremental updates, so listeners get the
                // base state first and then the updates in list order; both go through onUpdate.
                messageData.checkpoint?.checkpointState?.let { encryptedData ->
                        val checkpoint = AesCrypto.decrypt(encryptedData, encryptionKey)
                        if (checkpoint.isNotEmpty())
                        {
                                logger.info("Applying checkpoint with size: ${checkpoint.size} bytes")
                                onUpdate?.invoke(roomId, checkpoint, messageData.checkpoint.timestamp)
                        }
                        else
                        {
                                logger.error("Received empty checkpoint, skipping application")
                        }
                }

                val updates = messageData.updates ?: emptyList()
                // Each update is decrypted on its own. If one fails, the exception leaves
                // handleSync, which skips the remaining updates, the files and the room state and
                // leaves synced false.
                updates.forEach { update ->
                        val decryptedUpdate = AesCrypto.decrypt(update.update, encryptionKey)
                        onUpdate?.invoke(roomId, decryptedUpdate, update.timestamp)
                }

                // Handle initial file list if present
                messageData.fileEntries?.let {

                        // The sync list replaces the local list, and onFilesChanged is called with
                        // it.
                        updateFiles(it)
                        logger.info("Received ${it.size} file entries during sync")
                }

                // Handle initial room state if present
                messageData.roomState?.let {
                        logger.info("Received room state during sync: readonly=${it.isReadOnly}")
                        // No updater is known for the state delivered in a sync, so null is
                        // passed.
                        onRoomState?.invoke(it.isReadOnly, null)
                }

                // Synced is set last, so an observer of synced sees true only after all history
                // and file entries have been delivered.
                isSynced = true
                syncedStateMutable.value = true
        }

        private fun handleFileUpdate(message: FileUpdateMessage)
        {
                // Process the file update message and update local list
                val uploads = mutableListOf<FileEntry>()
                // This throws when the data has no fileUpload key or the value is not an array.
                // The catch in onMessage then drops the message, and the local list stays
                // unchanged.
                val fileData = message.data["fileUpload"]!! as JsonArray
                // The list is rebuilt from this message alone, without merging it into filesState.
                // When an id repeats inside the message, the entry keeps its first position and
                // takes the contents of the last element: ids 1, 2, 1 give a two-item list whose
                // entry for id 1 holds the third element.
                fileData.forEach { fileEntryElement ->
                        val fileEntry = json.decodeFromJsonElement<FileEntry>(fileEntryElement)
                        // Replace existing or add new
                        val existingIndex = uploads.indexOfFirst { it.id == fileEntry.id }
                        if (existingIndex != -1)
                        {
                                uploads[existingIndex] = fileEntry
                        }
                        else
                        {
                                uploads.add(fileEntry)
                        }
                }

                updateFiles(uploads)
                logger.info("Received file update with ${fileData.size} files")
        }

        private fun updateFiles(uploads: List<FileEntry>)
        {
                // The flow is set before the listener runs, so a listener that reads filesState
                // sees the new list. Both steps run on the calling thread: the socket thread for
                // incoming messages and an IO thread for deleteFile.
                filesStateMutable.value = uploads
                onFilesChanged?.invoke(uploads)
        }

        private fun handleAwareness(message: AwarenessMessage)
        {
                try
                {
                        // Listener exceptions are caught here, so a failure in the awareness
                        // listener gets its own warning instead of the generic parse warning from
                        // onMessage.
                        onAwareness?.invoke(message.data)
                }
                catch (e: Exception)
                {
                        logger.warn("Error handling awareness message: ${e.message}")
                }
        }

        private fun handleError(message: ErrorMessage)
        {
                val errorMessage = message.data.message
                val errorCode = message.data.errorCode
                logger.warn("Server error: $errorMessage (code: $errorCode)")
                onServerError?.invoke(errorMessage, errorCode)
        }

        private fun handleRoomDeleted()
        {
                logger.info("Room is being deleted by creator")
                // disconnect fails every pending upload and download with Connection closed and
                // clears the flows; no reconnect is attempted here.
                disconnect()
        }

        /**
         * Only logs; the payload is not read.
         */
        private fun handleClients(clients: JsonObject)
        {
                // Client tracking is done through awareness messages
                logger.debug("Received clients message, but using awareness-based client tracking instead")
        }

        /**
         * updatedBy is forwarded as received, and exceptions from the listener are caught and
         * logged.
         */
        private fun handleRoomStateUpdate(message: RoomStateUpdateMessage)
        {
                try
                {
                        val readonly = message.data.isReadOnly
                        val updatedBy = message.data.updatedBy
                        logger.debug("Room state updated: readonly=$readonly by user $updatedBy")
                        onRoomState?.invoke(readonly, updatedBy)
                }
                catch (e: Exception)
                {
                        logger.warn("Error handling room state update: ${e.message}")
                }
        }

        /**
         * Runs the blocking HTTP call on Dispatchers.IO with the room, token and creator passed
         * in, not the configured ones. The result is success(true) only when the body's success
         * field is true; a missing or false field gives success(false) and leaves the local list
         * unchanged.
         */
        suspend fun deleteFile(fileId: Int, roomId: String, token: String, creatorUserId: String): Result<Boolean>
        {
                return withContext(Dispatchers.IO) {
                        try
                        {
                                // The file id goes into the URL path, while the token, creator and
                                // room are sent as headers.
                                val request = Request.Builder().url("$httpBaseUrl/api/files/$fileId").header("Authorization", "Bearer $token")
                                    .header("X-Creator-User-ID", creatorUserId).header("X-Room-ID", roomId).delete().build()

                                // use closes the response and its body on every path, including
                                // when decoding throws.
                                getHttpClient().newCall(request).execute().use { response ->
                                        if (response.isSuccessful)
                                        {
                                                val responseBody = response.body?.string()
                                                if (responseBody != null)
                                                {
                                                        // A body that is not a JSON object throws here, and
                                                        // the catch below returns it as a failure.
                                                        val jsonResponse = Json.decodeFromString<JsonObject>(responseBody)
                                                        val success = jsonResponse["success"]?.jsonPrimitive
                                                            ?.boolean ?: false

                                                        if (success)
                                                        {
                                                                // Update local file list
                                                                val currentFiles = filesStateMutable.value.filter { it.id != fileId }
                                                                // The entry with this id is filtered out of the
                                                                // current list. If no entry matches, the same
                                                                // contents are published again and listeners are
                                                                // still notified.
                                                                updateFiles(currentFiles)
                                                                logger.info("File $fileId deleted successfully and removed from local list")
                                                        }

                                                        Result.success(success)
                                                }
                                                else
                                                {

                                                        Result.failure(Exception("Empty response"))
                                                }
                                        }
                                        else
                                        {
                                                // A non-2xx status gives a failure that names the
                                                // code, for example Unexpected response: 404.
                                                Result.failure(Exception("Unexpected response: ${response.code}"))
                                        }
                                }
                        }
                        catch (e: Exception)
                        {
                                // Network errors, timeouts and proxy failures all end here, so
                                // deleteFile returns them as results instead of throwing.
                                Result.failure(e)
                        }
                }
        }

        /**
         * Concurrent maps, mutated from socket callbacks, coroutine jobs and callers without
         * taking the declared mutex.
         */
        internal val transferJobs: MutableMap<String, Job> = ConcurrentHashMap()
        /**
         * Chunk-sending job per upload id. The chunk loop keeps running only while its id is
         * present in this map.
         */
        internal val uploadJobs: MutableMap<String, Job> = ConcurrentHashMap()
        /**
         * Transfer records for both directions: uploads are keyed by the generated id, and
         * downloads by the server file id, which downloadFile sends as the file name.
         */
        internal val downloads: MutableMap<String, FileTransferInfo> = ConcurrentHashMap()
        /**
         * Pending download callers, keyed by file name; each entry resumes one suspended
         * downloadFile.
         */
        internal val downloadCallbacks: MutableMap<String, ((Result<ByteArray>) -> Unit)> = ConcurrentHashMap()
        /**
         * Pending upload callers, keyed by upload id; each entry resumes one suspended uploadFile.
         */
        internal val uploadCallbacks: MutableMap<String, ((Result<FileEntry>) -> Unit)> = ConcurrentHashMap()

        /**
         * Used both to split uploads and as the chunk size requested from the server for
         * downloads. A 150000-byte file is split into 3 chunks of 65536, 65536 and 18928 bytes.
         */
        internal val chunkSize = 64 * 1024 // 64KB chunks

        /**
         * Removing the id from uploadJobs also stops the chunk loop at its next check. The
         * uploadFile caller receives Result.failure with a CancellationException as a value rather
         * than a thrown exception. An unknown id changes nothing.
         */
        fun cancelUpload(uploadId: String)
        {
                uploadJobs.remove(uploadId)?.cancel()
                transferJobs.remove(uploadId)?.cancel()
                // Complete the upload callback with cancellation
                uploadCallbacks.remove(uploadId)?.invoke(Result.failure(CancellationException("Upload cancelled by user")))
                downloads.remove(uploadId)
        }

        /**
         * Suspends until the server's file_upload_complete reply, the timeout, cancelUpload,
         * disconnect or coroutine cancellation ends it. Chunks are sent right after the
         * file_upload request, without waiting for the server's file_upload reply, which
         * handleUploadResponse only logs. fileSize is reported as given, while chunking uses
         * fileData.size.
         */
        @OptIn(ExperimentalUuidApi::class)
        suspend fun uploadFile(
            fileData: ByteArray,
            fileName: String,
            fileType: String,
            fileSize: Long,
            timeout: Long,
            onUploadIdGenerated: ((String) -> Unit)?
                              ): Result<FileEntry>
        {
                return suspendCancellableCoroutine { continuation ->
                        if (!isConnected)
                        {
                                // When not connected the call returns a failure at once, and
                                // nothing is registered.
                                continuation.resume(Result.failure(IllegalStateException("Not connected to WebSocket")), null)
                                return@suspendCancellableCoroutine
                        }

                        val transferIdGen = Uuid.Companion.random()
                        val transferId = transferIdGen.toString()

                        // Provide the uploadId to the caller so they can cancel if needed
                        onUploadIdGenerated?.invoke(transferId)

                        // Ceiling division: 150000 bytes give (150000 + 65535) / 65536 = 3. An
                        // empty array gives 0, so no chunk is sent and the completion message
                        // follows at once.
                        val totalChunks = (fileData.size + chunkSize - 1) / chunkSize

                        // Store the callback for later completion
                        uploadCallbacks[transferId] = { result -> continuation.resume(result, null) }

                        // Create and store transfer info
                        val transfer = FileTransferInfo(
                            id = transferId,
                            fileName = fileName,
                            fileType = fileType,
                            fileSize = fileSize,
                            totalChunks = totalChunks
                                                       )
                        // The upload record is kept in the downloads map under the upload id;
                        // handleUploadComplete removes it to build the entry returned to the
                        // caller.
                        downloads[transferId] = transfer

                        // Send file upload message
                        val uploadMessage = FileUploadMessage(
                            type = "file_upload",
                            roomId = roomId,
                            clientId = clientId.toString(),
                            creatorUserId = creatorUserId,
                            data = FileUploadRequest(
                                fileId = transferId, fileName = fileName, fileType = fileType, fileSize = fileSize,
                                totalChunks = totalChunks
                            )
                        )

                        val messageJson = Json.encodeToString(uploadMessage)
                        // The timeout job is stored under the upload id so that completion,
                        // cancellation and disconnect can cancel it; when it finishes, it removes
                        // its own entry.
                        val timeoutJob = scope.launch {
                                // The timeout is given in milliseconds; when it fires the caller
                                // receives a failure.
                                uploadTimeout(timeout, transferId)
                                transferJobs.remove(transferId)
                        }
                        transferJobs[transferId] = timeoutJob
                        // The request is sent after the timeout is armed, so a server that never
                        // answers still ends in the timeout.
                        webSocket?.send(messageJson)

                        // Start chunked upload in background
                        val uploadJob = scope.launch(start = CoroutineStart.LAZY) {
                                // A disconnect between registration and start ends the job before
                                // any chunk is sent.
                                if (!isConnected) return@launch
                                // Send chunks
                                for (chunkIndex in 0..<totalChunks)
                                {
                                        // Both checks repeat for every chunk, so a disconnect or
                                        // cancelUpload stops sending at the next chunk boundary.
                                        if (!isConnected) return@launch
                                        // Check if upload was cancelled
                                        if (!uploadJobs.containsKey(transferId)) return@launch
                                        // For chunk index 2 of a 150000-byte file, start is 131072
                                        // and end is min(196608, 150000) = 150000, which gives a
                                        // slice of 18928 bytes.
                                        val start = chunkIndex * chunkSize
                                        val end = minOf(start + chunkSize, fileData.size)
                                        val chunkData = fileData.sliceArray(start..<end)

                                        // Each chunk is encrypted on its own, and handleFileChunk
                                        // decrypts incoming chunks one at a time in the same way.
                                        val encryptedChunk = AesCrypto.encrypt(chunkData, encryptionKey)

                                        val chunkMessage = FileChunkMessage(
                                            type = "file_upload_chunk",
                                            roomId = roomId,
                                            clientId = clientId.toString(),
                                            creatorUserId = creatorUserId,
                                            data = FileChunkData(
                                                fileId = transferId, chunkIndex = chunkIndex, totalChunks = totalChunks, data = encryptedChunk
                                            )
                                        )

                                        val chunkJson = Json.encodeToString(chunkMessage)

                                        // send only enqueues the frame, and OkHttp's writer
                                        // transmits it later; the pause spaces out the enqueuing.
                                        webSocket?.send(chunkJson)
                                        // Short pause between chunks
                                        delay(10)
                                }

                                // Send completion message
                                val completeMessage = FileTransferCompleteMessage(
                                    type = "file_upload_complete",
                                    roomId = roomId,
                                    clientId = clientId.toString(),
                                    data = FileTransferComplete(
                                        fileId = transferId, success = true
                                    )
                                )

                                val completeJson = Json.encodeToString(completeMessage)

                                // The local timeout is restarted once every queued chunk has been
                                // sent. The server's file_upload_complete reply must then finish the
                                // transfer before it fires.
                                transferJobs.remove(transferId)?.cancel()
                                transferJobs[transferId] = scope.launch {
                                        // queueSize is the number of bytes enqueued but not yet
                                        // transmitted. Polling it every 200 ms delays the new
                                        // timeout until the chunks have left, so transmit time on
                                        // slow links does not count against it. If the connection
                                        // drops, the wait ends and the timeout starts at once.
                                        while (isActive && isConnected && (webSocket?.queueSize() ?: 0L) > 0L) delay(200)
                                        uploadTimeout(timeout, transferId)
                                        transferJobs.remove(transferId)
                                }

                                // The completion message is enqueued after the new timeout job is
                                // stored; the server's reply is handled by handleUploadComplete.
                                webSocket?.send(completeJson)
                        }

                        // Store the upload job for cancellation before it starts, since the
                        // chunk loop checks this map
                        uploadJobs[transferId] = uploadJob
                        uploadJob.start()

                        // Handle cancellation
                        continuation.invokeOnCancellation {
                                // Clean up the upload when cancelled
                                transferJobs.remove(transferId)?.cancel()
                                uploadJobs.remove(transferId)?.cancel()
                                // The callback is removed without being called, because the
                                // continuation is already cancelled and the caller sees the
                                // cancellation.
                                uploadCallbacks.remove(transferId)
                                downloads.remove(transferId)
                        }
                }
        }

        /**
         * fileName is sent as the server file id and is the key for the callback, the timeout and
         * the record, so the server's replies must carry the same value. A second download of the
         * same name while one is pending overwrites the stored callback and timeout entry. Chunks
         * are requested at chunkSize.
         */
        suspend fun downloadFile(fileName: String, timeOut: Long): Result<ByteArray>
        {
                return suspendCancellableCoroutine { continuation ->
                        if (!isConnected)
                        {
                                continuation.resume(Result.failure(IllegalStateException("Not connected to WebSocket")), null)
                                return@suspendCancellableCoroutine
                        }

                        // Store the callback for later completion
                        downloadCallbacks[fileName] = { result -> continuation.resume(result, null) }

                        val timeOutJob = scope.launch {
                                // After timeOut milliseconds the caller receives a failure, provided no
                                // completion has removed the callback first.
                                delay(timeOut)
                                if (isActive)
                                {
                                        downloadCallbacks.remove(fileName)?.invoke(Result.failure(Exception("File download timed out")))
                                        downloads.remove(fileName)
                                        transferJobs.remove(fileName)
                                }
                        }
                        // Send download request
                        val downloadMessage = FileDownloadMessage(
                            type = "file_download",
                            roomId = roomId,
                            clientId = clientId.toString(),
                            creatorUserId = creatorUserId,
                            data = FileDownloadRequest(
                                fileId = fileName, chunkSize = chunkSize
                            )
                        )

                        val messageJson = Json.encodeToString(downloadMessage)
                        // Stored before the request is sent, so handleDownloadComplete can cancel
                        // it even when the reply is fast.
                        transferJobs[fileName] = timeOutJob
                        webSocket?.send(messageJson)

                        // Handle cancellation
                        continuation.invokeOnCancellation {
                                // Clean up the download when cancelled
                                transferJobs.remove(fileName)?.cancel()
                                // The callback is removed without being called; the cancelled
                                // caller needs no result.
                                downloadCallbacks.remove(fileName)
                                downloads.remove(fileName)
                        }
                }
        }

        /**
         * Only logs readiness. A reply that is not ready is not acted on, and the upload goes on
         * or times out.
         */
        private fun handleUploadResponse(message: FileUploadResponseMessage)
        {
                val transferId = message.data.fileId
                if (message.data.ready)
                {
                        logger.info("Server ready to receive file $transferId")
                }
        }

        /**
         * Creates the receiving record from the server's metadata, replacing any record with this
         * id. Chunks that arrive before this message are dropped by handleFileChunk.
         */
        private fun handleDownloadResponse(message: FileDownloadResponseMessage)
        {
                val transferId = message.data.fileId
                val transfer = FileTransferInfo(
                    id = transferId, fileName = message.data.fileName, fileType = message.data.fileType,
                    fileSize = message.data.fileSize, totalChunks = message.data.totalChunks
                                               )

                downloads[transferId] = transfer
                logger.info("Starting download of file $transferId with ${transfer.totalChunks} chunks")
        }

        @OptIn(ExperimentalEncodingApi::class)
        private fun handleFileChunk(message: FileChunkResponseMessage)
        {
                val transferId = message.data.fileId
                // Chunks for ids with no record are ignored.
                val transfer = downloads[transferId] ?: return

                try
                {
                        // Decrypt and store chunk
                        val decryptedChunk =
                            AesCrypto.decrypt(message.data.data, encryptionKey)
                        // Chunks are stored by index, so they may arrive in any order; a repeated
                        // index overwrites the earlier bytes.
                        transfer.chunks[message.data.chunkIndex] = decryptedChunk
                        // The size of this collection is compared with totalChunks when the
                        // download completes.
                        transfer.receivedChunks.add(message.data.chunkIndex)

                        logger.info("Received chunk ${message.data.chunkIndex}/${transfer.totalChunks} for file $transferId")
                }
                catch (e: Exception)
                {
                        // A chunk that fails to decrypt stays missing, so the completion check
                        // later reports a failure.
                        logger.warn("Error processing chunk: ${e.message}")
                }
        }

        private fun handleUploadComplete(message: FileTransferCompleteMessage)
        {
                val transferId = message.data.fileId
                // Record and callback are removed in one step each, so a late timeout or a
                // repeated completion finds nothing left to complete.
                val transfer = downloads.remove(transferId)
                val callback = uploadCallbacks.remove(transferId)

                // The caller gets success only when the server reports success and the record
                // still exists; otherwise it gets a failure. If the caller has already left
                // through a timeout or cancellation, no callback is called.
                if (message.data.success && transfer != null)
                {
                        logger.debug("File upload completed successfully: $transferId")
                        // The returned entry is built locally: its id is the hash code of the
                        // upload id string, uploadedAt comes from this device's clock and
                        // encrypted is always true, so none of these values come from the server.
                        transfer.status = TransferStatus.COMPLETED

                        // Create a FileEntry object to return to the caller
                        val fileEntry = FileEntry(
                            id = transferId.hashCode(), // Use hash as ID
                            fileName = transfer.fileName,
                            fileType = transfer.fileType,
                            fileSize = transfer.fileSize,
                            uploadedAt = System.currentTimeMillis(),
                            encrypted = true
                                                 )

                        // Complete the upload callback
                        callback?.invoke(Result.success(fileEntry))
                        // The timeout is cancelled so that it cannot fire after completion.
                        transferJobs.remove(transferId)?.cancel()
                }
                else
                {
                        logger.warn("File upload failed: $transferId")
                        transfer?.status = TransferStatus.FAILED

                        // Complete the upload callback with failure
                        callback?.invoke(Result.failure(Exception("File upload failed")))
                        transferJobs.remove(transferId)?.cancel()
                }
        }

        private fun handleDownloadComplete(message: FileTransferCompleteMessage)
        {
                val transferId = message.data.fileId
                // Without a record or without a waiting caller the message is ignored; when only
                // the record is missing, the caller's callback stays in place until its timeout.
                val transfer = downloads.remove(transferId) ?: return
                val callback = downloadCallbacks.remove(transferId) ?: return

                // Success needs the server's flag and as many received indexes as totalChunks;
                // otherwise the caller gets File download failed.
                if (message.data.success && transfer.receivedChunks.size == transfer.totalChunks)
                {
                        try
                        {
                                // Reassemble the file
                                val fileData = ByteArray(transfer.fileSize.toInt())
                                // The buffer is sized from the reported fileSize. With 150000
                                // bytes and chunks of 65536, 65536 and 18928 bytes, the offsets
                                // run 0, 65536, 131072 and end at 150000. Chunks longer than the
                                // buffer make arraycopy throw into the catch below, and a shorter
                                // total leaves trailing zero bytes. A size above Int.MAX_VALUE
                                // wraps in toInt, and a negative result throws into the same
                                // catch.
                                var offset = 0

                                for (i in 0..<transfer.totalChunks)
                                {
                                        // Indexes are read from 0 to totalChunks minus 1, and a
                                        // gap throws, which is reported as a failure.
                                        val chunkData = transfer.chunks[i] ?: throw IllegalStateException("Missing chunk $i")
                                        System.arraycopy(chunkData, 0, fileData, offset, chunkData.size)
                                        offset += chunkData.size
                                }
                                // Called on the socket thread, this resumes the suspended
                                // downloadFile caller with the assembled bytes.
                                callback.invoke(Result.success(fileData))
                                logger.debug("File download completed successfully: $transferId")
                                transferJobs.remove(transferId)?.cancel()

                        }
                        catch (e: Exception)
                        {
                                callback.invoke(Result.failure(e))
                                logger.warn("Error assembling file: ${e.message}")
                                transferJobs.remove(transferId)?.cancel()
                        }
                }
                else
                {
                        callback.invoke(Result.failure(Exception("File download failed")))
                        logger.warn("File download failed: $transferId")
                        transferJobs.remove(transferId)?.cancel()
                }
        }

        /**
         * Runs the HTTP call on the caller's thread and blocks it until the response arrives,
         * using the configured room, token and creator. Failures are only logged, the caller gets
         * no result and the socket is not closed here.
         */
        fun deleteRoom()
        {
                try
                {
                        val client = getHttpClient()
                        // Header names are lowercase here and capitalized in deleteFile; HTTP
                        // treats header names without regard to case.
                        val request = Request.Builder().url("$httpBaseUrl/api/rooms/$roomId").delete().header("Authorization", "Bearer $token")
                            .header("x-room-id", roomId).header("x-creator-user-id", creatorUserId).build()

                        client.newCall(request).execute().use { response ->
                                if (!response.isSuccessful)
                                {
                                        logger.warn("Failed to delete room: ${response.code} - ${response.message}")
                                }
                                else
                                {
                                        logger.debug("Successfully deleted room: $roomId")
                                }
                        }
                }
                catch (e: Exception)
                {
                        logger.warn("Error deleting room: ${e.message}")
                }
        }

        /**
         * Lenient instance used for parsing incoming messages, the awareness text and file
         * entries. Outgoing messages and the deleteFile body use the default Json object instead.
         */
        private val json = Json { configureJson(this) }
}
