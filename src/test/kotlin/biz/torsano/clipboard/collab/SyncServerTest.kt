/*
 * Checks RoomTokenProvider against a running SyncServer over HTTP. Each test instance starts its
 * own server and reads its port back from httpPort. The AfterTest cancels the settings scope and
 * stops the server. apiToken asks /api/tokens/generate for a token for client "7", and the
 * settings then hand that token to the provider as jwtApiToken.
 */
package biz.torsano.clipboard.collab

import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.inMemorySettings
import biz.torsano.clipboard.icons.RoomTokenProvider
import biz.torsano.clipboard.icons.SyncException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import syncserver.SyncServer

class SyncServerTest {
    private val server = SyncServer(0, 0).also { it.start() }
    private val baseUrl = "http://127.0.0.1:${server.httpPort}"
    private val scope = CoroutineScope(Dispatchers.Default)
    private val http = OkHttpClient()

    @AfterTest
    fun stop() {
        scope.cancel()
        server.stop()
    }

    /**
     * The default clientId 7 matches the clientId that apiToken requests its token for.
     */
    private fun settings(apiToken: String?, clientId: Int = 7): StartupSettingsService {
        return inMemorySettings(scope, AppSettings(clientId = clientId, jwtApiToken = apiToken))
    }

    private fun postTokenRequest(body: String): Pair<Int, String> {
        val request = Request.Builder().url("$baseUrl/api/tokens/generate")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // use closes the response once the status code and body text have been read.
        return http.newCall(request).execute().use { it.code to it.body!!.string() }
    }

    private fun apiToken() = Json.parseToJsonElement(postTokenRequest("""{"clientId":"7"}""").second)
        .jsonObject["token"]!!.jsonPrimitive.content

    @Test
    fun `room tokens asked again after the room was deleted are the new room's`() {
        val provider = RoomTokenProvider(baseUrl, settings(apiToken()))
        val first = provider.getRoomTokens("note-3", false)
        // The delete authenticates with the first owner token as a bearer token; its response is
        // closed without checking the status.
        val delete = Request.Builder().url("$baseUrl/api/rooms/note-3").delete()
            .header("Authorization", "Bearer ${first.ownerToken}").build()
        http.newCall(delete).execute().close()
        // Asking again for the same room id must not return the deleted room's owner token.
        kotlin.test.assertNotEquals(first.ownerToken, provider.getRoomTokens("note-3", false).ownerToken)
    }

    @Test
    fun `room tokens need an api token`() {
        // "not-issued" was never issued by this server, so the provider must throw SyncException
        // instead of returning tokens.
        assertFailsWith<SyncException> { RoomTokenProvider(baseUrl, settings("not-issued")).getRoomTokens("room-1", false) }
    }
}
