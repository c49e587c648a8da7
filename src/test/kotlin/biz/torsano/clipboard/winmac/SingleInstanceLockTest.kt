/*
 * Tests SingleInstanceLock against a lock file under a temporary user.home. A second guard must
 * fail while the first holds the lock, and a third must succeed after it is released. A file that
 * another channel has locked but not yet filled must be left in place. A record naming a process
 * that cannot exist must be replaced with the current pid; setUp and tearDown swap user.home
 * around each test and restore it.
 */
package biz.torsano.clipboard.winmac

import biz.torsano.clipboard.platform.instance.SingleInstanceLock
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The lock lives under user.home, which is pointed at a temporary folder for each test.
 */
class SingleInstanceLockTest {
    /**
     * Read when the test instance is built, before setUp changes the property, so tearDown can
     * restore the real value.
     */
    private val savedHome = System.getProperty("user.home")
    private lateinit var home: File

    @BeforeTest
    fun setUp() {
        home = Files.createTempDirectory("single-instance").toFile()
        System.setProperty("user.home", home.absolutePath)
    }

    @AfterTest
    fun tearDown() {
        System.setProperty("user.home", savedHome)
        home.deleteRecursively()
    }

    @Test
    fun secondGuardCannotAcquireWhileFirstHoldsTheLock() {
        val first = SingleInstanceLock()
        // The finally block releases the first lock even if the second assertion fails, so the
        // third guard starts with the lock free.
        assertTrue(first.tryAcquire())
        try {
            assertFalse(SingleInstanceLock().tryAcquire())
        } finally {
            first.release()
        }
        val third = SingleInstanceLock()
        assertTrue(third.tryAcquire())
        third.release()
    }

    @Test
    fun emptyLockFileOfAStartingInstanceIsKept() {
        // The test expects SingleInstanceLock to use this path under user.home.
        val lockFile = File(home, ".cunningclipboard/CunningClipboard.lock")
        lockFile.parentFile.mkdirs()
        // The first instance has created and locked its file but not yet written its record.
        RandomAccessFile(lockFile, "rw").use { first ->
            first.channel.lock()
            // Only false is expected, and the empty file must still exist afterwards, so it must
            // not be removed as stale.
            assertFalse(SingleInstanceLock().tryAcquire())
            assertTrue(lockFile.exists())
        }
    }

    @Test
    fun lockOfADeadProcessIsTakenOver() {
        val lockFile = File(home, ".cunningclipboard/CunningClipboard.lock")
        lockFile.parentFile.mkdirs()
        // The record takes the form pid:millis; Long.MAX_VALUE - 1 serves as a pid that no running
        // process has.
        lockFile.writeText("${Long.MAX_VALUE - 1}:${System.currentTimeMillis()}")

        val guard = SingleInstanceLock()
        assertTrue(guard.tryAcquire())
        // After the takeover, the record begins with this process's pid and a colon.
        assertTrue(lockFile.readText().startsWith("${ProcessHandle.current().pid()}:"))
        guard.release()
    }
}
