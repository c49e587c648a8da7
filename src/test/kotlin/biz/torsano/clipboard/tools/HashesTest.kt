/*
 * Checks the hash helpers. computeHash is compared with fixed digests of the text 123456789, and
 * hashFile must match computeHash for the same bytes and give a message for a path it cannot read.
 * HashCalculatorContent is rendered in a SemanticsScene and must show the CRC values that follow
 * from the polynomial strings passed to it. The UI checks search the texts of every semantics
 * node, so they do not depend on layout.
 */
package biz.torsano.clipboard.tools

import biz.torsano.clipboard.SemanticsScene
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.texts
import biz.torsano.clipboard.ui.components.HashCalculatorContent
import biz.torsano.clipboard.ui.components.computeHash
import biz.torsano.clipboard.ui.components.hashFile
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HashesTest {
    @Test
    fun `hashes of the check string`() {
        val input = "123456789"
        assertEquals("25f9e794323b453885f5181f1b624d0b", computeHash(input, "MD5"))
        assertEquals("f7c3bc1d808e04732adf679965ccc34ca7ae3441", computeHash(input, "SHA-1"))
        assertEquals("15e2b0d3c33891ebb0f1ef609ec419420c20e320ce94c65fbc8c3312448eb225", computeHash(input, "SHA-256"))
        // For SHA-512 only the length is checked: 64 bytes as hex make 128 characters.
        assertEquals(128, computeHash(input, "SHA-512").length)
        // The CRC results are expected in uppercase hex, unlike the lowercase digests above.
        assertEquals("CBF43926", computeHash(input, "CRC32"))
        assertEquals("29B1", computeHash(input, "CRC16"))
    }

    @Test
    fun `file hash matches text hash and a missing file is reported`() {
        // The temp file holds the same nine ASCII bytes as the text, so the SHA-256 of the file
        // must equal the SHA-256 of the text.
        val file = File.createTempFile("hash", ".txt").apply { writeText("123456789"); deleteOnExit() }
        assertEquals(computeHash("123456789", "SHA-256"), hashFile(file.path, "SHA-256"))
        // A missing file gives this fixed message as the result rather than an exception.
        assertEquals("File not found or not readable", hashFile(file.path + ".missing", "MD5"))
    }

    @Test
    fun `the CRCs of a file and of a text follow the polynomial settings`() {
        val file = File.createTempFile("crc", ".txt").apply { writeText("123456789"); deleteOnExit() }
        // A FILES item naming the temp file. The text argument passed below is empty, so the
        // expected CRCs can only come from the file's contents.
        val item = ClipboardItem(
            contentType = ContentType.FILES, searchable = "", displayText = file.name, plainText = file.path,
            filePaths = listOf(file.path), availableFormats = emptyList(), formatData = ClipboardData()
        )
        // The standard polynomial and CRC-32C, both in the reflected form the setting takes.
        for ((polynomial, check) in listOf("0xEDB88320" to "CBF43926", "0x82F63B78" to "E3069283")) {
            // After the item come the text, the selected algorithms, the CRC-32 polynomial string
            // and the CRC-16 polynomial string. The four lambdas do nothing here.
            SemanticsScene(800, 600) { HashCalculatorContent(item, "", listOf("CRC32"), polynomial, "0x1021", {}, {}, {}, {}) }.use { scene ->
                scene.settle()
                // Passes when any node's texts contain the expected CRC, wherever it is laid out.
                assertTrue(scene.nodes().any { check in it.texts() }, "$polynomial gives $check")
            }
        }
        // A text item: CRC-32C, and CRC-16 with polynomial 0x8005 from start value 0xFFFF.
        val text = item.copy(contentType = ContentType.TEXT, plainText = "123456789", filePaths = null)
        SemanticsScene(800, 900) { HashCalculatorContent(text, "123456789", listOf("CRC32", "CRC16"), "0x82F63B78", "0x8005", {}, {}, {}, {}) }.use { scene ->
            scene.settle()
            // The texts of all nodes are gathered so that both CRC results are checked in one
            // assertion and the whole list is printed on failure.
            val shown = scene.nodes().flatMap { it.texts() }
            assertTrue("E3069283" in shown && "AEE7" in shown, "$shown")
        }
    }
}
