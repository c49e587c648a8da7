/*
 * Writes bytes to a file path, returning false on any exception.
 */
package biz.torsano.clipboard.viewmodel

import java.io.File

fun writeBytesToFile(path: String, bytes: ByteArray): Boolean = try {
    File(path).writeBytes(bytes)
    true
} catch (e: Exception) {
    false
}
