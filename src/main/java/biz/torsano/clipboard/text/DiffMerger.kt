/*
 * Replays a string diff onto a shared document: applyEdits gets operations from the TextDiffer,
 * then applyOperations applies them inside the session's withReadTransaction callback and returns
 * a String taken from that same transaction. Operations whose range is out of bounds are logged,
 * not thrown.
 */
package biz.torsano.clipboard.text

import at.yrs4j.c.b.b_2
import at.yrs4j.c.b.d
import at.yrs4j.c.b.e
import biz.torsano.clipboard.domain.services.TextDiffer
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.icons.DocumentSession

object DiffMerger {
    private val logger = CunningLogger.getLogger(this)

    suspend fun applyEdits(
        session: DocumentSession,
        original: String,
        modified: String,
        differ: TextDiffer
    ): String {
        val ops = differ.diff(original, modified)

        return session.withReadTransaction { txn, doc, text ->
            applyOperations(ops, txn, doc, text)
        }
    }

    /**
     * Applies the edits from the end of the text backwards (a Delete still before an Insert at the
     * same position), since every position refers to the original text; edits whose range falls
     * outside the document are logged and skipped.
     */
    private fun applyOperations(
        ops: List<TextDiffer.TextEdit>,
        txn: e,
        doc: b_2,
        text: d
    ): String {
        // Example: Insert@2, Delete@5, Delete@2 sort to Delete@5, Delete@2, Insert@2, so edits at
        // higher positions go first and lower positions still point at the original text.
        val ordered = ops.sortedWith(
            compareByDescending<TextDiffer.TextEdit> {
                when (it) {
                    is TextDiffer.TextEdit.Delete -> it.position
                    is TextDiffer.TextEdit.Insert -> it.position
                }
            }.thenBy { if (it is TextDiffer.TextEdit.Delete) 0 else 1 }
        )
        ordered.forEach { op ->
            val currentLength = text.a(txn)

            when (op) {
                is TextDiffer.TextEdit.Delete -> {
                    // With currentLength 5, position 3 and length 2 end exactly at 5 and pass;
                    // length 3 would be skipped.
                    if (op.position >= 0 && op.position + op.length <= currentLength) {
                        text.a(txn, op.position, op.length)
                    } else {
                        logger.warn(
                            "Invalid delete operation: position=${op.position}, " +
                                    "length=${op.length}, docLength=$currentLength"
                        )
                    }
                }

                is TextDiffer.TextEdit.Insert -> {
                    // A position equal to currentLength passes, so an insert at the very end is
                    // accepted.
                    if (op.position >= 0 && op.position <= currentLength) {
                        text.a(txn, op.position, op.text, null)
                    } else {
                        logger.warn(
                            "Invalid insert operation: position=${op.position}, " +
                                    "docLength=$currentLength"
                        )
                    }
                }
            }
        }

        // Called once after the loop, with the same txn that every edit used.
        return text.b(txn)
    }
}
