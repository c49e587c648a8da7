package biz.torsano.clipboard.collab

import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.model.ConnectionState
import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.domain.services.CheckpointStore
import biz.torsano.clipboard.domain.services.CollaborationService
import biz.torsano.clipboard.domain.services.PresenceSync
import biz.torsano.clipboard.domain.services.TextDiffer
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.inMemorySettings
import biz.torsano.clipboard.domain.services.WebSocketProvider
import biz.torsano.clipboard.icons.AesCrypto
import biz.torsano.clipboard.icons.RoomTokenProvider
import biz.torsano.clipboard.icons.SyncException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.ZonedDateTime
import syncserver.SyncServer

class SyncServerTest {
    private val server = SyncServer(0, 0).also { it.start() }
    private val baseUrl = "http://127.0.0.1:${server.httpPort}"
    private val wsUrl = "ws://127.0.0.1:${server.wsPort}/yjsws"
    private val scope = CoroutineScope(Dispatchers.Default)
    private val http = OkHttpClient()

    @AfterTest
    fun stop() {
        scope.cancel()
        server.stop()
    }

    private fun settings(apiToken: String?, clientId: Int = 7): StartupSettingsService {
        return inMemorySettings(scope, AppSettings(clientId = clientId, jwtApiToken = apiToken))
    }

    private fun postTokenRequest(body: String): Pair<Int, String> {
        val request = Request.Builder().url("$baseUrl/api/tokens/generate")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { it.code to it.body!!.string() }
    }

    private fun apiToken() = Json.parseToJsonElement(postTokenRequest("""{"clientId":"7"}""").second)
        .jsonObject["token"]!!.jsonPrimitive.content

    @Test
    fun `room tokens asked again after the room was deleted are the new room's`() {
        val provider = RoomTokenProvider(baseUrl, settings(apiToken()))
        val first = provider.getRoomTokens("note-3", false)
        val delete = Request.Builder().url("$baseUrl/api/rooms/note-3").delete()
            .header("Authorization", "Bearer ${first.ownerToken}").build()
        http.newCall(delete).execute().close()
        kotlin.test.assertNotEquals(first.ownerToken, provider.getRoomTokens("note-3", false).ownerToken)
    }

    @Test
    fun `a restarted server keeps its API tokens and rooms`() {
        val file = kotlin.io.path.createTempFile("syncserver", ".json").toFile().also { it.delete() }
        val first = SyncServer(0, 0, dataFile = file).also { it.start() }
        val request = Request.Builder().url("http://127.0.0.1:${first.httpPort}/api/tokens/generate")
            .post("""{"clientId":"7"}""".toRequestBody("application/json".toMediaType())).build()
        val apiToken = http.newCall(request).execute().use {
            Json.parseToJsonElement(it.body!!.string()).jsonObject["token"]!!.jsonPrimitive.content
        }
        val tokens = RoomTokenProvider("http://127.0.0.1:${first.httpPort}", settings(apiToken)).getRoomTokens("note-2", false)
        first.stop()

        val second = SyncServer(0, 0, dataFile = file).also { it.start() }
        try {
            val again = RoomTokenProvider("http://127.0.0.1:${second.httpPort}", settings(apiToken)).getRoomTokens("note-2", false)
            kotlin.test.assertEquals(tokens.ownerToken, again.ownerToken)
        } finally {
            second.stop()
            file.delete()
        }
    }

    @Test
    fun `an edit on one copy of a shared note reaches the other`() = runBlocking {
        val apiToken = apiToken()
        val tokens = RoomTokenProvider(baseUrl, settings(apiToken)).getRoomTokens("note-1", false)
        val key = AesCrypto.generateKey()
        fun room(role: Role) = Room(
            id = "note-1", title = "Note", content = if (role == Role.OWNER) "hello" else "", crdtState = ByteArray(0),
            crdtVersion = "1.0", createdAt = ZonedDateTime.now(), lastModified = ZonedDateTime.now(), lastSyncTimestamp = null,
            isCollaborationEnabled = true, collaborationKey = key, creatorUserId = "user-1", roomToken = tokens.ownerToken,
            viewerToken = tokens.viewerToken, tokenType = role, isReadOnly = false, isImported = role == Role.VIEWER
        )
        fun copy(clientId: Int, role: Role): Pair<CollaborationService, CheckpointStore> {
            val settings = settings(apiToken, clientId)
            val presence = PresenceSync(clientId)
            val document = CheckpointStore(TextDiffer(), presence, scope)
            val service = CollaborationService(
                RoomTokenProvider(baseUrl, settings), presence, settings, document, scope, wsUrl, baseUrl,
                WebSocketProvider(http, scope, settings)
            )
            service.setErrorListener { message, _ -> error(message) }
            service.setDataListener { _, update, _ -> scope.launch { document.applyRemoteUpdate(update) } }
            runBlocking { document.initializeDocument(room(role)) }
            service.connect(room(role))
            return service to document
        }
        val (owner, ownerDocument) = copy(1, Role.OWNER)
        val (viewer, viewerDocument) = copy(2, Role.VIEWER)
        withTimeout(10_000) {
            owner.connectionState.first { it == ConnectionState.CONNECTED }
            viewer.connectionState.first { it == ConnectionState.CONNECTED }
        }

        owner.sendData("note-1", ownerDocument.getFullState())
        owner.sendData("note-1", ownerDocument.updateDocument("hello world", 11).crdtState)
        withTimeout(10_000) { viewerDocument.updateFlow.first { it == "hello world" } }
        owner.disconnect()
        viewer.disconnect()
    }

    @Test
    fun `room tokens need an api token`() {
        assertFailsWith<SyncException> { RoomTokenProvider(baseUrl, settings("not-issued")).getRoomTokens("room-1", false) }
    }

    @Test
    fun `an update and a file travel between two clients of one room`() = runBlocking {
        val settings = settings(apiToken())
        val tokens = RoomTokenProvider(baseUrl, settings).getRoomTokens("room-1", false)
        val key = AesCrypto.generateKey()

        val owner = WebSocketProvider(http, scope, settings)
        owner.configure(wsUrl, baseUrl, "room-1", tokens.ownerToken, "user-1", key, false, 1)
        val viewer = WebSocketProvider(http, scope, settings)
        viewer.configure(wsUrl, baseUrl, "room-1", tokens.viewerToken, "user-1", key, false, 2)
        val received = CompletableDeferred<ByteArray>()
        viewer.setOnUpdate { _, data, _ -> received.complete(data) }
        owner.connect()
        viewer.connect()
        withTimeout(10_000) {
            owner.synced.first { it }
            viewer.synced.first { it }
        }

        owner.sendUpdate("room-1", byteArrayOf(1, 2, 3))
        assertContentEquals(byteArrayOf(1, 2, 3), withTimeout(10_000) { received.await() })

        val file = ByteArray(100_000) { (it % 251).toByte() }
        val entry = owner.uploadFile(file, "a.bin", "application/octet-stream", file.size.toLong(), 10_000, null).getOrThrow()
        assertContentEquals(file, viewer.downloadFile(entry.id.toString(), 10_000).getOrThrow())
        owner.disconnect()
        viewer.disconnect()
    }
}
