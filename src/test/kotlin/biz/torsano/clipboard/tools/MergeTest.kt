/*
 * Tests mergeDocumentsCsv and mergeLogFiles on small files written to a temp folder. The CSV cases
 * cover headers whose columns come in different orders, the union of all columns, a row limit, a
 * key column missing from one file, and sorting of mixed date formats with a blank key. The log
 * cases cover ordering by timestamp, source-name tags, untimed continuation lines, ISO offsets and
 * a custom pattern that does not compile.
 */
package biz.torsano.clipboard.tools

import biz.torsano.clipboard.ui.components.mergeDocumentsCsv
import biz.torsano.clipboard.ui.components.mergeLogFiles
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MergeTest {
    /**
     * The files are registered with deleteOnExit after the folder, and the JVM deletes in reverse
     * order of registration, so the folder is already empty when its turn comes.
     */
    private val dir = Files.createTempDirectory("merge").toFile().apply { deleteOnExit() }
    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text); deleteOnExit() }.path

    @Test
    fun `csv files merge sorted by a shared column`() {
        val a = file("a.csv", "id,name\n3,Carol\n1,Alice\n")
        val b = file("b.csv", "name,id,city\nBob,2,Oslo\n")
        // The headers differ in order and in columns. With useAllColumns false the output keeps
        // only id and name, quotes every field and sorts the rows by id.
        val common = mergeDocumentsCsv(listOf(a, b), "id", hasHeaders = true, useAllColumns = false)
        assertEquals(listOf("\"id\",\"name\"", "\"1\",\"Alice\"", "\"2\",\"Bob\"", "\"3\",\"Carol\""), common.lines().filter { it.isNotEmpty() })
        // With all columns the header is the alphabetical union, Alice's missing city is an empty
        // field, and limit = 1 keeps one data row after the header.
        val all = mergeDocumentsCsv(listOf(a, b), "id", hasHeaders = true, useAllColumns = true, limit = 1)
        assertEquals(listOf("\"city\",\"id\",\"name\"", "\"\",\"1\",\"Alice\""), all.lines().filter { it.isNotEmpty() })
        // a.csv has no city column, so merging on it must throw.
        assertFailsWith<Exception> { mergeDocumentsCsv(listOf(a, b), "city", true, false) }
    }

    @Test
    fun `csv sort orders dates exactly and puts blank keys last`() {
        val a = file("when1.csv", "when,n\n13/02/2024,x\n,blank\n")
        val b = file("when2.csv", "when,n\n14/01/2024,y\n2024-01-02T10:00:00.900Z,late\n2024-01-02T10:00:00.100Z,early\n")
        // Expected order: the two ISO instants by their milliseconds, then 14/01 before 13/02, so
        // day/month dates compare as dates and not as text; the blank key comes last.
        val merged = mergeDocumentsCsv(listOf(a, b), "when", hasHeaders = false, useAllColumns = false)
        assertEquals(listOf("early", "late", "y", "x", "blank"), merged.lines().filter { it.isNotEmpty() }.map { it.substringBefore(",").trim('"') })
    }

    @Test
    fun `log files merge by timestamp`() {
        val a = file("app.log", "2024-01-02 10:00:05 second\n2024-01-02 10:00:01 first\n")
        val b = file("db.log", "2024-01-02 10:00:03 middle\n")
        // includeSourceNames puts the file name after the timestamp. Lines from both files must
        // interleave in time order, whichever file they come from.
        val merged = mergeLogFiles(listOf(a, b), "yyyy-MM-dd HH:mm:ss", null, includeSourceNames = true)
        assertEquals(
            listOf(
                "[2024-01-02 10:00:01] [app.log] first",
                "[2024-01-02 10:00:03] [db.log] middle",
                "[2024-01-02 10:00:05] [app.log] second",
            ),
            merged.lines().filter { it.isNotEmpty() }
        )
        // A missing input file must make the merge throw rather than be skipped.
        assertFailsWith<Exception> { mergeLogFiles(listOf(a, a + ".missing"), "HH:mm", null, false) }
    }

    @Test
    fun `log merge reads ISO offsets and keeps untimed lines with their entry`() {
        val a = file("api.log", "2024-01-02T06:00:00Z first\n    at Foo.bar(Foo.kt:1)\n")
        val b = file("web.log", "2024-01-02T10:00:00+05:00 zero\n2024-01-03T00:00:00+0000 next-day\n")
        // 10:00+05:00 is 05:00 UTC, which is before api.log's 06:00Z, so zero comes first. The
        // stack-trace line has no timestamp and stays after first, and an offset written as +0000
        // without a colon is read too.
        val merged = mergeLogFiles(listOf(a, b), "yyyy-MM-dd HH:mm", null, includeSourceNames = false)
        // substringAfter drops everything up to the first "] ", so only the message text is
        // compared.
        assertEquals(
            listOf("zero", "first", "    at Foo.bar(Foo.kt:1)", "next-day"),
            merged.lines().filter { it.isNotEmpty() }.map { it.substringAfter("] ") }
        )
        // A custom pattern that does not compile leaves the built-in patterns in charge.
        assertEquals(merged, mergeLogFiles(listOf(a, b), "yyyy-MM-dd HH:mm", "(bad|HH", includeSourceNames = false))
    }
}
