/*
 * Reads a whole file into memory on the IO dispatcher, returning null when the file is missing or
 * unreadable.
 */
package biz.torsano.clipboard.ui.screens

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFileBytes(filePath: String): ByteArray? = withContext(Dispatchers.IO) {
    val f = File(filePath)
    if (f.exists() && f.canRead()) f.readBytes() else null
}
