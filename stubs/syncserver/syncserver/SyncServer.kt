// Stand-in for the sync server (sync.example), which cannot be had: a small working server written
// from the client's calls. HTTP API (API tokens on the free plan only - it is also the billing
// stand-in and never grants a paid plan; purchase tokens are always refused - room tokens, room and
// file deletion) and a websocket relay that stores each room's updates, checkpoint, awareness and
// files in memory (kept in a data file when one is given, so a restart keeps rooms and tokens) and
// answers join with sync. Updates, checkpoints and file chunks stay encrypted
// end to end: the server only stores and relays them.
package syncserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/** The free plan, the only plan this stand-in grants. */
private val FREE_PLAN = buildJsonObject {
    put("id", "free-v1")
    put("features", buildJsonArray { add(JsonPrimitive("annoy")); add(JsonPrimitive("basic-sync")); add(JsonPrimitive("file-share")) })
    put("displayName", "Free Plan")
    put("abo", false)
    put("limits", buildJsonObject {
        put("maxRooms", 1000L)
        put("maxFileSizePerFile", 10L)
        put("maxTotalStorage", 10485760L)
        put("maxUsersPerRoom", 10485760L)
        put("maxFileRetentionDays", 10485760L)
        put("maxItemSizeBytesPerYear", 10485760L)
    })
}

private class StoredFile(
    val entryId: Int, val transferId: String, val fileName: String, val fileType: String,
    val fileSize: Long, val totalChunks: Int, val uploadedAt: Long
) {
    val chunks = ConcurrentHashMap<Int, String>()
    var complete = false

    fun entry(): JsonObject = buildJsonObject {
        put("id", entryId)
        put("fileName", fileName)
        put("fileType", fileType)
        put("fileSize", fileSize)
        put("uploadedAt", uploadedAt)
        put("encrypted", true)
    }
}

private class Room(val id: String, val apiToken: String, val ownerToken: String, val viewerToken: String) {
    var isReadOnly = false
    var creatorUserId = ""
    var checkpoint: JsonObject? = null
    val updates = ArrayList<JsonObject>()
    val awareness = LinkedHashMap<String, JsonElement>()
    val files = LinkedHashMap<String, StoredFile>()
    val clients = LinkedHashSet<WebSocket>()
}

private class Peer(val room: Room, val clientId: String, val isOwner: Boolean)

class SyncServer(httpPort: Int, wsPort: Int, host: String = "127.0.0.1", private val dataFile: java.io.File? = null) {
    private val json = Json { ignoreUnknownKeys = true }
    private val apiTokens = ConcurrentHashMap<String, String>()
    private val rooms = ConcurrentHashMap<String, Room>()

    private val http: HttpServer = HttpServer.create(InetSocketAddress(host, httpPort), 0)
    private val ws = object : WebSocketServer(InetSocketAddress(host, wsPort)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = open(conn, handshake)
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = close(conn)
        override fun onMessage(conn: WebSocket, message: String) = message(conn, message)
        override fun onError(conn: WebSocket?, ex: Exception) {
            System.err.println("sync server websocket error: ${ex.message}")
        }
        override fun onStart() {}
    }

    val httpPort: Int get() = http.address.port
    val wsPort: Int get() = ws.port

    init {
        load()
        ws.isReuseAddr = true
        http.createContext("/api/tokens/generate") { ex -> handle(ex) { generateApiToken(ex) } }
        http.createContext("/api/generate-token") { ex -> handle(ex) { generateRoomTokens(ex) } }
        http.createContext("/api/rooms/") { ex -> handle(ex) { deleteRoom(ex) } }
        http.createContext("/api/files/") { ex -> handle(ex) { deleteFile(ex) } }
        http.createContext("/api/subscriptions") { ex -> handle(ex) { 403 to error("No subscription: purchases are not available on this server") } }
    }

    fun start() {
        http.start()
        ws.start()
        // The websocket server binds on its own thread; wait until the port is known.
        val deadline = System.currentTimeMillis() + 5000
        while (ws.port == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    fun stop() {
        http.stop(0)
        ws.stop(1000)
    }

    // ---------------- HTTP ----------------

    private fun error(message: String) = buildJsonObject { put("error", message) }

    private fun handle(ex: HttpExchange, block: () -> Pair<Int, JsonObject>) {
        val (status, body) = try {
            block()
        } catch (e: Exception) {
            400 to error(e.message ?: "Bad request")
        }
        save()
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun body(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().decodeToString()
        return if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
    }

    /** POST /api/tokens/generate {clientId, purchaseToken?}: a token on the free plan; purchase tokens are refused. */
    private fun generateApiToken(ex: HttpExchange): Pair<Int, JsonObject> {
        if (ex.requestMethod != "POST") return 405 to error("Method not allowed")
        val body = body(ex)
        val clientId = body["clientId"]?.jsonPrimitive?.content ?: return 400 to error("clientId is required")
        val purchaseToken = body["purchaseToken"]?.jsonPrimitive?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content
        if (!purchaseToken.isNullOrBlank()) return 403 to error("Invalid purchase token")
        val token = "api-" + UUID.randomUUID()
        apiTokens[token] = clientId
        return 200 to buildJsonObject {
            put("token", token)
            put("plan", FREE_PLAN)
        }
    }

    /** POST /api/generate-token {roomId, isReadOnly} with the API token: the room's owner and viewer tokens. */
    private fun generateRoomTokens(ex: HttpExchange): Pair<Int, JsonObject> {
        if (ex.requestMethod != "POST") return 405 to error("Method not allowed")
        val apiToken = bearer(ex)
        if (apiToken == null || !apiTokens.containsKey(apiToken)) return 401 to error("Invalid API token")
        val body = body(ex)
        val roomId = body["roomId"]?.jsonPrimitive?.content ?: return 400 to error("roomId is required")
        val readOnly = body["isReadOnly"]?.jsonPrimitive?.booleanOrNull ?: false
        val room = rooms.computeIfAbsent(roomId) {
            Room(roomId, apiToken, "owner-" + UUID.randomUUID(), "viewer-" + UUID.randomUUID())
        }
        if (room.apiToken != apiToken) return 403 to error("The room belongs to another user")
        setReadOnly(room, readOnly, apiTokens[apiToken])
        return 200 to buildJsonObject {
            put("ownerToken", room.ownerToken)
            put("viewerToken", room.viewerToken)
            put("roomId", room.id)
            put("isReadOnly", room.isReadOnly)
        }
    }

    /** DELETE /api/rooms/{roomId} with the owner's room token. */
    private fun deleteRoom(ex: HttpExchange): Pair<Int, JsonObject> {
        if (ex.requestMethod != "DELETE") return 405 to error("Method not allowed")
        val roomId = ex.requestURI.path.removePrefix("/api/rooms/")
        val room = rooms[roomId] ?: return 404 to error("Room not found")
        if (bearer(ex) != room.ownerToken) return 403 to error("Only the owner can delete the room")
        rooms.remove(roomId)
        val clients = synchronized(room) { room.clients.toList().also { room.clients.clear() } }
        val message = buildJsonObject { put("type", "delete"); put("roomId", roomId) }.toString()
        clients.forEach { runCatching { it.send(message) } }
        return 200 to buildJsonObject { put("success", true) }
    }

    /** DELETE /api/files/{id} with a room token and X-Room-ID. */
    private fun deleteFile(ex: HttpExchange): Pair<Int, JsonObject> {
        if (ex.requestMethod != "DELETE") return 405 to error("Method not allowed")
        val fileId = ex.requestURI.path.removePrefix("/api/files/").toIntOrNull() ?: return 400 to error("Invalid file id")
        val room = rooms[ex.requestHeaders.getFirst("X-Room-ID") ?: ""] ?: return 404 to error("Room not found")
        val token = bearer(ex)
        val canWrite = token == room.ownerToken || (token == room.viewerToken && !room.isReadOnly)
        if (!canWrite) return 403 to error("No write access to this room")
        val removed = synchronized(room) { room.files.values.removeIf { it.entryId == fileId } }
        if (!removed) return 404 to buildJsonObject { put("success", false) }
        broadcastFiles(room)
        return 200 to buildJsonObject { put("success", true) }
    }

    private fun setReadOnly(room: Room, readOnly: Boolean, updatedBy: String?) {
        val clients = synchronized(room) {
            if (room.isReadOnly == readOnly) return
            room.isReadOnly = readOnly
            room.clients.toList()
        }
        val message = buildJsonObject {
            put("type", "room_state_update")
            put("roomId", room.id)
            put("clientId", "system")
            put("creatorUserId", room.creatorUserId)
            put("timestamp", System.currentTimeMillis())
            put("data", buildJsonObject {
                put("isReadOnly", readOnly)
                if (updatedBy != null) put("updatedBy", updatedBy)
            })
        }.toString()
        clients.forEach { runCatching { it.send(message) } }
    }

    // ---------------- websocket ----------------

    /** Credentials come as "token-…, roomId-…, creatorUserId-…, clientId-…" in Sec-WebSocket-Protocol. */
    private fun open(conn: WebSocket, handshake: ClientHandshake) {
        val fields = handshake.getFieldValue("Sec-WebSocket-Protocol").split(",").mapNotNull {
            val entry = it.trim()
            val dash = entry.indexOf('-')
            if (dash < 0) null else entry.substring(0, dash) to entry.substring(dash + 1)
        }.toMap()
        val room = rooms[fields["roomId"] ?: ""]
        val token = fields["token"]
        if (room == null || (token != room.ownerToken && token != room.viewerToken)) {
            conn.send(errorMessage(fields["roomId"] ?: "", if (room == null) "Room not found" else "Invalid room token", if (room == null) 404 else 401))
            conn.close(1008, "Unauthorized")
            return
        }
        val peer = Peer(room, fields["clientId"] ?: "", token == room.ownerToken)
        conn.setAttachment(peer)
        synchronized(room) {
            room.clients.add(conn)
            if (peer.isOwner && room.creatorUserId.isEmpty()) room.creatorUserId = fields["creatorUserId"] ?: ""
        }
        save()
    }

    private fun close(conn: WebSocket) {
        val peer = conn.getAttachment<Peer>() ?: return
        leave(conn, peer)
    }

    private fun leave(conn: WebSocket, peer: Peer) {
        val room = peer.room
        val (others, awareness) = synchronized(room) {
            room.clients.remove(conn)
            room.awareness.remove(peer.clientId)
            room.clients.toList() to awarenessMessage(room)
        }
        others.forEach { runCatching { it.send(awareness) } }
    }

    private fun errorMessage(roomId: String, message: String, code: Int) = buildJsonObject {
        put("type", "error")
        put("roomId", roomId)
        put("data", buildJsonObject { put("message", message); put("errorCode", code) })
    }.toString()

    private fun awarenessMessage(room: Room) = buildJsonObject {
        put("type", "awareness")
        put("roomId", room.id)
        put("clientId", "system")
        put("creatorUserId", room.creatorUserId)
        put("timestamp", System.currentTimeMillis())
        put("data", JsonObject(LinkedHashMap(room.awareness)))
    }.toString()

    private fun reply(type: String, room: Room, data: JsonObject) = buildJsonObject {
        put("type", type)
        put("roomId", room.id)
        put("clientId", "system")
        put("creatorUserId", room.creatorUserId)
        put("timestamp", System.currentTimeMillis())
        put("data", data)
    }.toString()

    private fun broadcastFiles(room: Room) {
        val (clients, message) = synchronized(room) {
            room.clients.toList() to buildJsonObject {
                put("type", "fileupdate")
                put("roomId", room.id)
                put("data", buildJsonObject {
                    put("fileUpload", JsonArray(room.files.values.filter { it.complete }.map { it.entry() }))
                })
            }.toString()
        }
        clients.forEach { runCatching { it.send(message) } }
    }

    private fun message(conn: WebSocket, text: String) {
        handleMessage(conn, text)
        save()
    }

    private fun handleMessage(conn: WebSocket, text: String) {
        val peer = conn.getAttachment<Peer>() ?: return
        val room = peer.room
        val message = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val data = message["data"] as? JsonObject ?: JsonObject(emptyMap())
        val canWrite = peer.isOwner || !room.isReadOnly
        fun str(key: String) = data[key]?.jsonPrimitive?.content
        when (message["type"]?.jsonPrimitive?.content) {
            "join" -> join(conn, room)
            "update" -> {
                if (!canWrite) return conn.send(errorMessage(room.id, "Room is in read-only mode", 403))
                val update = str("update") ?: return
                val timestamp = message["timestamp"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis()
                val others = synchronized(room) {
                    room.updates.add(buildJsonObject {
                        put("update", update)
                        put("timestamp", timestamp)
                        put("clientId", peer.clientId)
                    })
                    room.clients.filter { it !== conn }
                }
                others.forEach { runCatching { it.send(text) } }
            }
            "checkpoint" -> {
                if (!canWrite) return
                val state = str("checkpointState") ?: return
                synchronized(room) {
                    room.checkpoint = buildJsonObject {
                        put("checkpointState", state)
                        put("timestamp", data["timestamp"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis())
                    }
                }
            }
            "awareness" -> {
                val (others, merged) = synchronized(room) {
                    data.forEach { (clientId, state) -> room.awareness[clientId] = state }
                    room.clients.filter { it !== conn } to awarenessMessage(room)
                }
                others.forEach { runCatching { it.send(merged) } }
            }
            "leave" -> leave(conn, peer)
            "heartbeat" -> {}
            "room_state_update" -> if (peer.isOwner) {
                data["isReadOnly"]?.jsonPrimitive?.booleanOrNull?.let { setReadOnly(room, it, str("updatedBy")) }
            }
            "file_upload" -> {
                val fileId = str("fileId") ?: return
                if (!canWrite) {
                    conn.send(reply("file_upload", room, buildJsonObject { put("fileId", fileId); put("ready", false) }))
                    return conn.send(reply("file_upload_complete", room, buildJsonObject { put("fileId", fileId); put("success", false) }))
                }
                val file = StoredFile(
                    fileId.hashCode(), fileId, str("fileName") ?: "file", str("fileType") ?: "application/octet-stream",
                    data["fileSize"]?.jsonPrimitive?.longOrNull ?: 0L, data["totalChunks"]?.jsonPrimitive?.intOrNull ?: 0,
                    System.currentTimeMillis()
                )
                synchronized(room) { room.files[fileId] = file }
                conn.send(reply("file_upload", room, buildJsonObject { put("fileId", fileId); put("ready", true) }))
            }
            "file_upload_chunk" -> {
                val file = synchronized(room) { room.files[str("fileId")] } ?: return
                val index = data["chunkIndex"]?.jsonPrimitive?.intOrNull ?: return
                file.chunks[index] = str("data") ?: return
            }
            "file_upload_complete" -> {
                val fileId = str("fileId") ?: return
                val file = synchronized(room) { room.files[fileId] }
                val success = file != null && data["success"]?.jsonPrimitive?.booleanOrNull != false &&
                        (0 until file.totalChunks).all { file.chunks.containsKey(it) }
                if (file != null) {
                    if (success) file.complete = true else synchronized(room) { room.files.remove(fileId) }
                }
                conn.send(reply("file_upload_complete", room, buildJsonObject { put("fileId", fileId); put("success", success) }))
                if (success) broadcastFiles(room)
            }
            "file_download" -> {
                val fileId = str("fileId") ?: return
                val file = synchronized(room) {
                    room.files[fileId]?.takeIf { it.complete }
                        ?: room.files.values.firstOrNull { it.complete && it.entryId.toString() == fileId }
                }
                conn.send(reply("file_download", room, buildJsonObject {
                    put("fileId", fileId)
                    put("fileName", file?.fileName ?: "")
                    put("fileType", file?.fileType ?: "")
                    put("fileSize", file?.fileSize ?: 0L)
                    put("totalChunks", file?.totalChunks ?: 0)
                    put("chunkSize", data["chunkSize"]?.jsonPrimitive?.intOrNull ?: 64 * 1024)
                }))
                if (file != null) {
                    for (i in 0 until file.totalChunks) {
                        conn.send(reply("file_download_chunk", room, buildJsonObject {
                            put("fileId", fileId)
                            put("chunkIndex", i)
                            put("totalChunks", file.totalChunks)
                            put("data", file.chunks.getValue(i))
                        }))
                    }
                }
                conn.send(reply("file_download_complete", room, buildJsonObject { put("fileId", fileId); put("success", file != null) }))
            }
        }
    }

    /** Writes API tokens and rooms (state, updates, checkpoint, complete files) to the data file. */
    @Synchronized
    private fun save() {
        val file = dataFile ?: return
        val snapshot = buildJsonObject {
            put("apiTokens", JsonObject(apiTokens.mapValues { JsonPrimitive(it.value) }))
            put("rooms", JsonArray(rooms.values.map { room ->
                synchronized(room) {
                    buildJsonObject {
                        put("id", room.id); put("apiToken", room.apiToken)
                        put("ownerToken", room.ownerToken); put("viewerToken", room.viewerToken)
                        put("isReadOnly", room.isReadOnly); put("creatorUserId", room.creatorUserId)
                        room.checkpoint?.let { put("checkpoint", it) }
                        put("updates", JsonArray(room.updates.toList()))
                        put("files", JsonArray(room.files.values.filter { it.complete }.map { f ->
                            buildJsonObject {
                                put("entryId", f.entryId); put("transferId", f.transferId); put("fileName", f.fileName)
                                put("fileType", f.fileType); put("fileSize", f.fileSize); put("totalChunks", f.totalChunks)
                                put("uploadedAt", f.uploadedAt)
                                put("chunks", JsonArray((0 until f.totalChunks).map { JsonPrimitive(f.chunks.getValue(it)) }))
                            }
                        }))
                    }
                }
            }))
        }
        val tmp = java.io.File(file.path + ".tmp")
        tmp.writeText(snapshot.toString())
        java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    private fun load() {
        val file = dataFile?.takeIf { it.isFile } ?: return
        val snapshot = json.parseToJsonElement(file.readText()).jsonObject
        snapshot["apiTokens"]?.jsonObject?.forEach { (token, clientId) -> apiTokens[token] = clientId.jsonPrimitive.content }
        (snapshot["rooms"] as? JsonArray)?.forEach { element ->
            val r = element.jsonObject
            fun str(key: String) = r[key]?.jsonPrimitive?.content ?: ""
            val room = Room(str("id"), str("apiToken"), str("ownerToken"), str("viewerToken"))
            room.isReadOnly = r["isReadOnly"]?.jsonPrimitive?.booleanOrNull ?: false
            room.creatorUserId = str("creatorUserId")
            room.checkpoint = r["checkpoint"] as? JsonObject
            (r["updates"] as? JsonArray)?.forEach { room.updates.add(it.jsonObject) }
            (r["files"] as? JsonArray)?.forEach { fe ->
                val f = fe.jsonObject
                fun fs(key: String) = f[key]?.jsonPrimitive?.content ?: ""
                val stored = StoredFile(
                    f["entryId"]!!.jsonPrimitive.intOrNull!!, fs("transferId"), fs("fileName"), fs("fileType"),
                    f["fileSize"]?.jsonPrimitive?.longOrNull ?: 0L, f["totalChunks"]?.jsonPrimitive?.intOrNull ?: 0,
                    f["uploadedAt"]?.jsonPrimitive?.longOrNull ?: 0L
                )
                (f["chunks"] as? JsonArray)?.forEachIndexed { i, c -> stored.chunks[i] = c.jsonPrimitive.content }
                stored.complete = true
                room.files[stored.transferId] = stored
            }
            rooms[room.id] = room
        }
    }

    /** Answers join with the room's checkpoint, updates, files and state, then the current awareness. */
    private fun join(conn: WebSocket, room: Room) {
        val (sync, awareness) = synchronized(room) {
            reply("sync", room, buildJsonObject {
                room.checkpoint?.let { put("checkpoint", it) }
                put("updates", JsonArray(room.updates.toList()))
                put("fileEntries", JsonArray(room.files.values.filter { it.complete }.map { it.entry() }))
                put("roomState", buildJsonObject {
                    put("isReadOnly", room.isReadOnly)
                    put("ownerId", room.creatorUserId)
                })
            }) to (if (room.awareness.isEmpty()) null else awarenessMessage(room))
        }
        conn.send(sync)
        awareness?.let { conn.send(it) }
    }
}

/**
 * Starts the stand-in on localhost. Ports: -Dsyncserver.httpPort (default 8787) and
 * -Dsyncserver.wsPort (default 8788); rooms and tokens are kept in -Dsyncserver.dataFile (default
 * ~/.syncserver-standin.json) so a restart keeps them. Point the program at it with
 * -Dsync.baseUrl=http://localhost:8787 -Dsync.wsUrl=ws://localhost:8788/yjsws.
 */
fun main() {
    val server = SyncServer(
        System.getProperty("syncserver.httpPort", "8787").toInt(),
        System.getProperty("syncserver.wsPort", "8788").toInt(),
        dataFile = java.io.File(System.getProperty("syncserver.dataFile", System.getProperty("user.home") + "/.syncserver-standin.json"))
    )
    server.start()
    println("Sync server stand-in: HTTP http://localhost:${server.httpPort}, websocket ws://localhost:${server.wsPort}/yjsws")
    Thread.currentThread().join()
}
