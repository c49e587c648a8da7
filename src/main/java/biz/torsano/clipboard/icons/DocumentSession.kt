package biz.torsano.clipboard.icons

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds a shared document and its "content" text and serializes all access to them.
 */
class DocumentSession {
    /**
     * The document is built once per session, and every later transaction and the content text are
     * bound to this same instance.
     */
    private val doc: at.yrs4j.c.b.b_2 = at.yrs4j.c.b.b_2.a(
        at.yrs4j.c.b.c.b().apply { a(at.yrs4j.c.b.a.b) }
    )
    
    /**
     * The text is looked up by the root name "content" once, so every caller shares the same
     * handle.
     */
    private val content: at.yrs4j.c.b.d = at.yrs4j.c.b.d.a(doc, "content")
    
    // Thread-safe transaction mutex to prevent concurrent access
    private val mutex = Mutex()
    
    /**
     * Runs [block] inside a transaction while holding the mutex; the transaction is released afterwards
     */
    suspend fun <T> withTransaction(block: (at.yrs4j.c.b.e, at.yrs4j.c.b.b_2, at.yrs4j.c.b.d) -> T): T {
        return mutex.withLock {
            // The transaction is opened only after the mutex is held, so two transactions on this
            // document never overlap.
            val transaction = doc.b()
            try {
                block(transaction!!, doc, content)
            } finally {
                // Released even when block throws, so an exception never leaves a transaction open
                // that would stall the next caller.
                transaction.b()
            }
        }
    }
    
    /**
     * Runs [block] inside a read transaction while holding the mutex; the transaction is released afterwards
     */
    suspend fun <T> withReadTransaction(block: (at.yrs4j.c.b.e, at.yrs4j.c.b.b_2, at.yrs4j.c.b.d) -> T): T {
        // Reads take the same mutex as writes, so a read never runs alongside a write or another
        // read.
        return mutex.withLock {
            val transaction = doc.c()
            try {
                block(transaction!!, doc, content)
            } finally {
                transaction.b()
            }
        }
    }
    
    /**
     * Runs [block] with the document while holding the mutex
     */
    suspend fun <T> withDocument(block: suspend (at.yrs4j.c.b.b_2) -> T): T {
        // block may suspend while the mutex is held, and the mutex is not reentrant, so calling
        // another method here suspends forever.
        return mutex.withLock {
            block(doc)
        }
    }
}
