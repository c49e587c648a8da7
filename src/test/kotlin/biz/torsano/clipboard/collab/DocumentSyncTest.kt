/*
 * Checks that CheckpointStore copies of one note converge when they swap CRDT updates, and that
 * PresenceSync carets follow the text. Each copy pairs a store with its own PresenceSync client
 * id. The first copy is seeded from room content and the others from its getFullState bytes, so
 * all of them share one starting history. Text changes move between copies as the crdtState that
 * updateDocument returns, passed to applyRemoteUpdate. Carets move as encodeLocalState JSON passed
 * to applyRemoteStates.
 */
package biz.torsano.clipboard.collab

import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.domain.services.CheckpointStore
import biz.torsano.clipboard.domain.services.PresenceSync
import biz.torsano.clipboard.domain.services.TextDiffer
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class DocumentSyncTest {
    /**
     * Shared by every store in this class and never cancelled.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    private fun room(content: String, state: ByteArray = ByteArray(0)) = Room(
        id = "note-1", title = "Note", content = content, crdtState = state, crdtVersion = "1.0",
        createdAt = ZonedDateTime.now(), lastModified = ZonedDateTime.now(), lastSyncTimestamp = null,
        isCollaborationEnabled = true, collaborationKey = "key", creatorUserId = "user-1", roomToken = null,
        viewerToken = null, tokenType = Role.OWNER, isReadOnly = false, isImported = false
    )

    /**
     * The store is initialized from the room before it is returned, so each test gets a ready
     * document.
     */
    private suspend fun document(presence: PresenceSync, room: Room) =
        CheckpointStore(TextDiffer(), presence, scope).also { it.initializeDocument(room) }

    @Test
    fun `three copies exchanging updates converge in any order and with repeats`() = runBlocking {
        val a = document(PresenceSync(1), room("hello"))
        val base = a.getFullState()
        val b = document(PresenceSync(2), room("", base))
        val c = document(PresenceSync(3), room("", base))

        // The second argument is the caret after the edit: 11 is the end of "hello world".
        val a1 = a.updateDocument("hello world", 11).crdtState
        val a2 = a.updateDocument("hello brave world", 12).crdtState
        // b prepends "oh " with its caret after "oh", and c drops the final "o"; neither has seen
        // a's edits.
        val b1 = b.updateDocument("oh hello", 2).crdtState
        val c1 = c.updateDocument("hell", 4).crdtState

        // a2 arrives before the a1 it builds on, and updates are repeated
        b.applyRemoteUpdate(a2); b.applyRemoteUpdate(c1); b.applyRemoteUpdate(a1); b.applyRemoteUpdate(a2)
        // a receives b1 twice and c receives its own c1 back, so repeated and echoed updates must
        // change nothing.
        a.applyRemoteUpdate(c1); a.applyRemoteUpdate(b1); a.applyRemoteUpdate(b1)
        c.applyRemoteUpdate(b1); c.applyRemoteUpdate(a1); c.applyRemoteUpdate(a2); c.applyRemoteUpdate(c1)

        val text = a.getSnapshot().second
        // Merged: b's "oh " goes in front, c's deletion leaves "hell", and a's " brave world"
        // follows, giving "oh hell brave world" on every copy.
        assertEquals("oh hell brave world", text)
        assertEquals(text, b.getSnapshot().second)
        assertEquals(text, c.getSnapshot().second)
        // A copy opened from the saved full state has the same text
        assertEquals(text, document(PresenceSync(4), room("", b.getFullState())).getSnapshot().second)
    }

    @Test
    fun `a remote caret stays on its character after an insert before it`() = runBlocking {
        val presenceA = PresenceSync(1)
        val a = document(presenceA, room("hello world"))
        val presenceB = PresenceSync(2)
        val b = document(presenceB, room("", a.getFullState()))

        a.updateDocument("hello world", 6) // caret before "world"
        // Encoded while the caret is at 6. b reads it only after a's insert of "big " at the
        // start, so the expected 6 + 4 = 10 shows that the caret was resolved against its
        // character, not kept as a raw offset.
        val caret = presenceA.encodeLocalState()
        b.applyRemoteUpdate(a.updateDocument("big hello world", 0).crdtState)

        presenceB.applyRemoteStates(Json.parseToJsonElement(caret).jsonObject)
        assertEquals(10, presenceB.awarenessStates.first()["1"]?.position)
    }

    @Test
    fun `a moved remote caret is emitted as a new map, not the one shown before`() = runBlocking {
        val presenceA = PresenceSync(1)
        val a = document(presenceA, room("hello world"))
        val presenceB = PresenceSync(2)
        document(presenceB, room("", a.getFullState()))

        a.updateDocument("hello world", 6)
        presenceB.applyRemoteStates(Json.parseToJsonElement(presenceA.encodeLocalState()).jsonObject)
        val shown = presenceB.awarenessStates.first()
        // The text is unchanged and the caret moves to 0, so only the presence state differs
        // between the two snapshots.
        a.updateDocument("hello world", 0)
        presenceB.applyRemoteStates(Json.parseToJsonElement(presenceA.encodeLocalState()).jsonObject)

        // A Compose state holding the shown map recomposes only for an unequal value
        assertEquals(6, shown["1"]?.position)
        assertEquals(0, presenceB.awarenessStates.first()["1"]?.position)
    }
}
