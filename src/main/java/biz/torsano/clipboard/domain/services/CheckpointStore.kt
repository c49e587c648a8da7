/*
 * Keeps one live document session for the open note and publishes its text through a replayed
 * shared flow. initializeDocument must run first: it drops any earlier session, seeds a new
 * DocumentSession from the room's stored state or its plain content, attaches it to the
 * PresenceSync and emits the text. updateDocument, when the text differs, and applyRemoteUpdate,
 * when it succeeds, emit the new text and pass the update bytes with that text to the callback
 * from setOnUpdate. After clearDocument the session readers return empty values or null.
 * extractContent and initializeFromText work on throwaway sessions and leave the shared one
 * untouched.
 */
package biz.torsano.clipboard.domain.services

import at.yrs4j.api.c

import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.icons.AesCrypto
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.icons.DocumentSession
import biz.torsano.clipboard.text.DiffMerger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class CheckpointStore(
  private val store: TextDiffer,
  private val changeLog: PresenceSync,
  private val scope: CoroutineScope
) {
  private val logger = CunningLogger.getLogger(this)

  private var document: DocumentSession? = null
  /**
   * replay = 1 gives a new collector the latest text at once; with the extra buffer, up to 11
   * values queue for slow collectors before emit suspends.
   */
  internal val updateEvents = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 10)
  val updateFlow: SharedFlow<String> = updateEvents.asSharedFlow()
  /**
   * Null until setOnUpdate is called, and then every invocation below is skipped.
   */
  private var onUpdate: ((ByteArray, String) -> Unit)? = null

  init {
    // Select the native platform binding for the current OS
    val os = System.getProperty("os.name", "").lowercase()
    // If the OS name matches none of these branches, nothing is registered.
    when {
      os.contains("win") -> c.a(at.yrs4j.a.c.a.b())
      os.contains("mac") -> c.a(at.yrs4j.a.b.a.b())
      os.contains("linux") || os.contains("unix") -> c.a(at.yrs4j.a.a.a.b())
    }
  }

  fun setOnUpdate(callback: (ByteArray, String) -> Unit) {
    onUpdate = callback
  }

  suspend fun initializeDocument(item: Room) {
    // Emitting an empty string right after the swap stops collectors from showing the previous
    // note's text while the new one loads.
    clearDocument()
    val session = DocumentSession()
    document = session
    updateEvents.emit("")
    try {
      session.withReadTransaction { txn, _, text ->
        // A note that was never shared has no CRDT state yet: its text becomes the first state.
        if (item.crdtState.isNotEmpty()) txn.b(item.crdtState) else text.a(txn, 0, item.content, null)
      }

      // Attached only after the session has been seeded.
      changeLog.attach(session)

      val content = session.withTransaction { txn, _, text ->
        text.b(txn)
      }
      updateEvents.emit(content)
    } catch (e: Exception) {
      logger.warn("Error initializing document for item ${item.id}: ${e.message}")
      updateEvents.emit("")
      throw e
    }
  }

  /**
   * Builds state for the given text in a separate session and pairs it with a fresh AesCrypto key.
   */
  suspend fun initializeFromText(text: String): Pair<ByteArray, String> {
    val doc = DocumentSession()
    doc.withReadTransaction { txn, _, textRef ->
      textRef.a(txn, 0, text, null)
    }
    val update = doc.withTransaction { txn, _, _ ->
      txn.a(byteArrayOf(0, 0))
    }
    return Pair(update, generateCollaborationKey())
  }

  private fun generateCollaborationKey(): String {
    return AesCrypto.generateKey()
  }

  suspend fun updateDocument(newContent: String, localVersion: Int): DocumentUpdateResult {
    val session = document ?: return DocumentUpdateResult("", ByteArray(0))

    val currentContent = session.withTransaction { txn, _, text ->
      text.b(txn)
    }

    // Unchanged text still records the version and returns full state bytes, but emits nothing and
    // skips the callback.
    if (currentContent == newContent) {
      changeLog.setVersion(localVersion)
      val fullUpdate = session.withTransaction { txn, _, _ ->
        txn.a(byteArrayOf(0, 0))
      }
      return DocumentUpdateResult(newContent, fullUpdate)
    }

    // Taken before DiffMerger changes the session; the bytes built from it afterwards are what the
    // caller and callback receive as the update.
    val beforeState = session.withTransaction { txn, _, _ ->
      txn.c()
    }

    logger.info("Document update: currentContent.length=${currentContent.length}, newContent.length=${newContent.length}")

    // Edits the session in place, from the old and new text, using the TextDiffer.
    DiffMerger.applyEdits(session, currentContent, newContent, store)

    val (finalContent, update) = session.withTransaction { txn, _, text ->
      val content = text.b(txn)
      val u = txn.a(beforeState)
      Pair(content, u)
    }

    logger.info("Incremental update size: ${update.size} bytes (vs full state would be larger)")

    updateEvents.emit(finalContent)
    changeLog.setVersion(localVersion)
    onUpdate?.invoke(update, finalContent)
    return DocumentUpdateResult(finalContent, update)
  }

  /**
   * Failures are logged and swallowed, with no emit or callback; on success the callback gets the
   * incoming bytes, not recomputed ones.
   */
  suspend fun applyRemoteUpdate(update: ByteArray) {
    val session = document ?: return
    try {
      session.withReadTransaction { txn, _, _ ->
        txn.b(update)
      }
      val content = session.withTransaction { txn, _, text ->
        text.b(txn)
      }
      updateEvents.emit(content)
      onUpdate?.invoke(update, content)
    } catch (e: Exception) {
      logger.warn("Error applying update: ${e.message}")
    }
  }

  suspend fun getFullState(): ByteArray {
    val session = document ?: return ByteArray(0)
    return session.withTransaction { txn, _, _ -> txn.a(byteArrayOf(0, 0)) }
  }

  suspend fun getStateSnapshot(): ByteArray {
    val session = document ?: return ByteArray(0)
    return session.withTransaction { txn, _, _ -> txn.a(byteArrayOf(0, 0)) }
  }

  suspend fun getUpdateDiff(remoteState: ByteArray): ByteArray {
    val session = document ?: return ByteArray(0)
    return session.withTransaction { txn, _, _ -> txn.a(remoteState) }
  }

  /**
   * Same result as getUpdateDiff.
   */
  suspend fun computeUpdateDiff(remoteStateVector: ByteArray): ByteArray {
    return getUpdateDiff(remoteStateVector)
  }

  /**
   * Emits nothing, so the flow's replay still holds the last text.
   */
  fun clearDocument() {
    changeLog.reset()
    document = null
  }

  /**
   * Same bytes as getFullState, but null rather than an empty array when no session exists.
   */
  suspend fun getCheckpointState(): ByteArray? {
    val session = document ?: return null
    return session.withTransaction { txn, _, _ -> txn.a(byteArrayOf(0, 0)) }
  }

  suspend fun getSnapshot(): Pair<ByteArray, String> {
    val session = document ?: return Pair(ByteArray(0), "")
    return session.withTransaction { txn, _, text ->
      val content = text.b(txn)
      val update = txn.a(byteArrayOf(0, 0))
      Pair(update, content)
    }
  }

  /**
   * The session is captured before launching, so the emit reads it even if clearDocument runs
   * first.
   */
  fun startSync() {
    val session = document ?: return
    scope.launch {
      val content = session.withTransaction { txn, _, text ->
        text.b(txn)
      }
      updateEvents.emit(content)
    }
  }

  suspend fun extractContent(crdtState: ByteArray): String {
    // Empty state returns at once without creating a session; any decoding failure also yields an
    // empty string.
    if (crdtState.isEmpty()) {
      return ""
    }
    return try {
      val session = DocumentSession()
      session.withReadTransaction { txn, _, _ ->
        txn.b(crdtState)
      }
      session.withTransaction { txn, _, text ->
        text.b(txn)
      }
    } catch (e: Exception) {
      logger.warn("Error extracting content from CRDT state: ${e.message}")
      ""
    }
  }
}
