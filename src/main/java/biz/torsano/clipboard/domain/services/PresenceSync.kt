/*
 * Builds the local user's presence record and turns remote presence JSON into a map of
 * `RemoteCursor` values, published on shared flows. `attach` clears earlier state and stores the
 * session. `versionState` holds an integer that `encodeLocalState` also uses as the local caret
 * position. For remote states, each other client's cursor head is resolved to an offset through
 * the session. The results replace `awarenessCache`, and a copy is emitted. While no session is
 * stored, local positions use a fallback object and remote heads resolve to null, so no remote
 * carets are produced.
 */
package biz.torsano.clipboard.domain.services

import androidx.compose.ui.graphics.Color

import at.yrs4j.api.b_2
import at.yrs4j.api.c
import at.yrs4j.c.b.d
import at.yrs4j.c.b.e
import at.yrs4j.yrslib.YrsBranch
import at.yrs4j.yrslib.YrsStickyIndex

import biz.torsano.clipboard.domain.model.RemoteCursor
import biz.torsano.clipboard.icons.AppLogger
import biz.torsano.clipboard.icons.DocumentSession

import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * `clientId` sets the hue and name sent in `encodeLocalState`, and the entry keyed by its text is
 * skipped when remote states are applied.
 */
class PresenceSync(private val clientId: Int) {

    companion object {
        /**
         * Lets decoding accept relaxed syntax and extra keys; used only by the `json` instance
         * that reads the encoded index in `createPositionFromDoc`.
         */
        private fun configureJson(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
        }

        /**
         * Called from inside `buildJsonObject`, where it copies one decoded entry into the object
         * being built.
         */
        private fun putEntry(builder: JsonObjectBuilder, key: String, value: JsonElement) {
            builder.put(key, value)
        }
    }

    private val logger = AppLogger.factory.loggerFor(this)

    /**
     * Null from `reset` until `attach`; every path that needs the document checks for null and
     * falls back first.
     */
    private var provider: DocumentSession? = null
    private val clientIdText = clientId.toString()

    private val versionState = MutableStateFlow(0)
    private val versionFlow: StateFlow<Int> = versionState.asStateFlow()
    /**
     * `tryEmit` never suspends; with ten spare slots, a value is lost only when collectors leave
     * the buffer full.
     */
    private val mutableVersionEvents = MutableSharedFlow<Int>(replay = 0, extraBufferCapacity = 10)
    val versionEvents: SharedFlow<Int> = mutableVersionEvents.asSharedFlow()
    /**
     * Replay of one lets a collector that starts late get the latest map at once, including the
     * empty map sent by `reset`.
     */
    private val awarenessEvents = MutableSharedFlow<Map<String, RemoteCursor>>(replay = 1, extraBufferCapacity = 10)
    val awarenessStates: SharedFlow<Map<String, RemoteCursor>> = awarenessEvents.asSharedFlow()

    private val json = Json { configureJson(this) }

    // Thread-safe map for awareness states using ConcurrentHashMap
    private val awarenessCache: ConcurrentHashMap<String, RemoteCursor> = ConcurrentHashMap()

    /**
     * `reset` runs first, so carets from the previous session are cleared before the new session
     * is stored.
     */
    suspend fun attach(session: DocumentSession) {
        reset()
        provider = session
        setVersion(0)
    }

    /**
     * Emits only on a change: calling with 3 and then 3 again sends one event.
     */
    fun setVersion(version: Int) {
        if (versionState.value != version) {
            versionState.value = version
            mutableVersionEvents.tryEmit(version)
        }
    }

    /**
     * Falls back to the local shape when no session is stored or the read transaction throws.
     */
    private suspend fun createPosition(pos: Int): JsonObject {
        val currentProvider = provider ?: return buildLocalPosition(pos)
        return try {
            currentProvider.withReadTransaction { txn, _, doc ->
                createPositionFromDoc(pos, txn, doc)
            }
        } catch (exc: Exception) {
            logger.warn("Error creating relative position: ${exc.message}")
            buildLocalPosition(pos)
        }
    }

    /**
     * For client 7 at position 12 this gives `{type:null, tname:"content", item:{client:7,
     * clock:12}, assoc:0}`.
     */
    private fun buildLocalPosition(pos: Int): JsonObject {
        return buildJsonObject {
            put("type", JsonNull)
            put("tname", JsonPrimitive("content"))
            put("item", buildJsonObject {
                put("client", JsonPrimitive(clientId))
                put("clock", JsonPrimitive(pos))
            })
            put("assoc", JsonPrimitive(0))
        }
    }

    /**
     * Produces a one-key object keyed by this client's id. Anchor and head hold the same position,
     * so peers see a caret rather than a selection.
     */
    suspend fun encodeLocalState(): String {
        val cursorPos = createPosition(versionState.value)
        val now = System.currentTimeMillis()
        // For example, client 725 gets hue 5, giving `"hsl(5, 70%, 45%)"`.
        val hue = clientId % 360
        val color = "hsl(${hue}, 70%, 45%)"

        val states = buildJsonObject {
            val user = buildJsonObject {
                put("name", JsonPrimitive("User-$clientId"))
                put("color", JsonPrimitive(color))
                put("clientId", JsonPrimitive(clientId))
            }
            put(clientIdText, buildJsonObject {
                put("user", user)
                // Set one second before `now`.
                put("reconnected", JsonPrimitive(now - 1000))

                val cursorObj = buildJsonObject {
                    put("anchor", cursorPos)
                    put("head", cursorPos)
                }
                put("cursor", cursorObj)
                put("lastActive", JsonPrimitive(now))
            })
        }

        return states.toString()
    }

    /**
     * Inside the loop, `clientId` is the key of each entry and shadows the field, so the own entry
     * is found by comparing with `clientIdText`.
     */
    suspend fun applyRemoteStates(states: JsonObject) {
        val newPresenceMap = LinkedHashMap<String, RemoteCursor>()
        try {
            // Process all clients from the states
            for ((clientId, stateValue) in states) {
                if (clientId != clientIdText) {
                    try {
                        // `jsonObject` throws when the value is not an object; the inner catch
                        // then skips only this client.
                        val clientState = stateValue.jsonObject
                        val userForClient = clientState["user"]?.let { it.jsonObject }
                        val cursorElem = clientState["cursor"]
                        val cursorForClient = cursorElem?.let { it.jsonObject }
                        if (userForClient != null && cursorForClient != null) {
                            // A missing name or colour falls back to `"User"` or the hue-0 colour
                            // rather than dropping the client.
                            val name = userForClient["name"]?.let { it.jsonPrimitive?.content } ?: "User"
                            val color = userForClient["color"]?.let { it.jsonPrimitive?.content } ?: "hsl(0, 70%, 45%)"
                            val offset = resolveOffset(cursorForClient)
                            // Only clients whose head resolves to an offset are kept; the rest
                            // disappear from the map.
                            if (offset != null) {
                                newPresenceMap[clientId] = RemoteCursor(
                                    position = offset,
                                    color = parseHslColor(color),
                                    name = name
                                )
                            }
                        }
                    } catch (e: Exception) {
                        logger.warn("Error processing awareness state for client $clientId: ${e.message}")
                    }
                }
            }
            // When both the old and new maps are empty, nothing is emitted, so repeated empty
            // updates send no events.
            if (newPresenceMap.isNotEmpty() || awarenessCache.isNotEmpty()) {
                awarenessCache.clear()
                awarenessCache.putAll(newPresenceMap)
                // A copy is emitted, so a Compose state holding the last map sees a new value;
                // the flow replays only this latest map.
                awarenessEvents.tryEmit(HashMap(awarenessCache))
            }
        } catch (e: Exception) {
            logger.warn("Error processing awareness states: ${e.message}")
        }
    }

    /**
     * The pattern accepts only whole numbers with `%` signs. A string with no match, or any
     * exception, gives `Color.Red`. For `hsl(120, 50%, 50%)` the result is about (0.25, 0.75,
     * 0.25).
     */
    private fun parseHslColor(hslString: String): Color {
        return try {
            val regex = "hsl\\(\\s*(\\d+)\\s*,\\s*(\\d+)%\\s*,\\s*(\\d+)%\\s*\\)".toRegex()
            val matchResult = regex.find(hslString) ?: return Color.Red

            val (h, s, l) = matchResult.destructured
            val hue = h.toFloat() / 360f
            val saturation = s.toFloat() / 100f
            val lightness = l.toFloat() / 100f

            val rgb = hslToRgb(hue, saturation, lightness)
            Color(rgb[0], rgb[1], rgb[2])
        } catch (e: Exception) {
            logger.warn("Error parsing HSL color: $hslString, ${e.message}")
            Color.Red
        }
    }

    /**
     * Zero saturation gives a grey with all channels equal to lightness. Otherwise `q` and `p` are
     * the channel's upper and lower bounds: at l=0.5 and s=0.5, q=0.75 and p=0.25.
     */
    private fun hslToRgb(h: Float, s: Float, l: Float): FloatArray {
        val r: Float
        val g: Float
        val b: Float

        if (s == 0f) {
            r = l
            g = l
            b = l
        } else {
            val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
            val p = 2 * l - q

            r = hueToChannel(p, q, h + 1 / 3f)
            g = hueToChannel(p, q, h)
            b = hueToChannel(p, q, h - 1 / 3f)
        }

        return floatArrayOf(r, g, b)
    }

    /**
     * Wraps `t` back into 0..1 once, then returns a rising ramp, the plateau `q`, a falling ramp,
     * or the floor `p` for each sixth of the hue circle.
     */
    private fun hueToChannel(p: Float, q: Float, t: Float): Float {
        var tl = t
        if (tl < 0f) tl += 1f
        if (tl > 1f) tl -= 1f
        return when {
            tl < 1f / 6f -> p + (q - p) * 6f * tl
            tl < 0.5f -> q
            tl < 2f / 3f -> p + (q - p) * (2f / 3f - tl) * 6f
            else -> p
        }
    }

    /**
     * Only `head` is read; `anchor` is ignored. A missing head gives null. A null from the
     * conversion turns into an exception through `!!` and is caught, also giving null.
     */
    private suspend fun resolveOffset(cursor: JsonObject): Int? {
        val headEl = cursor["head"]?.let { it.jsonObject } ?: return null
        return try {
            val relPos = Json.encodeToString(headEl)
            val sticky = b_2.a(relPos)!!
            resolveIndex(sticky)
        } catch (e: Exception) {
            logger.warn("Error resolving relative position: ${e.message}")
            null
        }
    }

    /**
     * Returns null when no session is stored; exceptions raised inside `withDocument` are logged
     * and also give null.
     */
    private suspend fun resolveIndex(sticky: YrsStickyIndex): Int? {
        val currentProvider = provider ?: return null
        return try {
            val resolved = currentProvider.withDocument { txn ->
                b_2.a(sticky, txn)
            }
            resolved.a
        } catch (exc: Exception) {
            logger.warn("Error resolving YJS position: ${exc.message}")
            null
        }
    }

    fun reset() {
        provider = null
        awarenessCache.clear()
        // The carets of the note left are not shown on the next one
        awarenessEvents.tryEmit(emptyMap())
        // Set directly rather than through `setVersion`, so resetting emits no version event.
        versionState.value = 0
    }

    /**
     * A null index or any exception falls back to the local shape built from `pos`.
     */
    private fun createPositionFromDoc(pos: Int, txn: e, doc: d): JsonObject {
        return try {
            val sticky = c.a.ysticky_index_from_index(
                doc.a() as YrsBranch,
                txn.a() as at.yrs4j.yrslib.a,
                pos,
                0.toByte()
            ) ?: return buildLocalPosition(pos)

            // Encode the sticky index and copy its fields into a relative position object
            val encoded = b_2.a(sticky)
            val decoded = json.decodeFromString<JsonObject>(encoded!!)

            // Decoded keys are copied first, so the `type` and `tname` written after them replace
            // any keys with the same names.
            val result = buildJsonObject {
                decoded.forEach { (k: String, v: JsonElement) -> putEntry(this, k, v) }
                put("type", JsonNull)
                put("tname", JsonPrimitive("content"))
            }

            c.a.ysticky_index_destroy(sticky)
            result
        } catch (exc: Exception) {
            logger.warn("Error creating relative position: ${exc.message}")
            buildLocalPosition(pos)
        }
    }
}
