/*
 * Keeps a single running copy of the application by holding an exclusive FileLock on a lock file
 * under the user's home directory, which stores a "pid:timestamp" record. tryAcquire must run
 * first: it clears a stale lock, takes the file lock, binds a local ServerSocket on a fixed port,
 * writes the record, and starts a heartbeat that rewrites the record every two minutes. When
 * another instance holds the lock, it connects to that port, sends an ACTIVATE line and shows an
 * OS notice. release undoes the setup in reverse order. The lock fields are shared between these
 * methods and the heartbeat thread.
 */
package biz.torsano.clipboard.platform.instance

import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.InstanceGuard
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Single Instance Lock Implementation
 * 
 * Uses FileLock to ensure only one instance of the application runs.
 * Also creates a socket server to communicate with existing instances.
 */
class SingleInstanceLock : InstanceGuard {
    
    private val logger = CunningLogger.getLogger("SingleInstance")
    
    private val appName = "CunningClipboard"
    private val port = 42069
    private val userHome = System.getProperty("user.home")
    private val lockDir = File(userHome, ".cunningclipboard")
    private val lockFile = File(lockDir, "$appName.lock")
    
    /**
     * These fields are null when the resource is not held; serverSocket also stays null if binding
     * the port failed.
     */
    private var lockFileAccess: RandomAccessFile? = null
    private var fileLock: FileLock? = null
    private var serverSocket: ServerSocket? = null
    private var heartbeatExecutor: ScheduledExecutorService? = null
    
    override fun tryAcquire(): Boolean {
        return try {
            // The mkdirs result is ignored; if the directory is missing, opening the
            // RandomAccessFile below throws, and the catch returns false.
            lockDir.mkdirs()
            
            // A record from a dead process, or one older than five minutes, is deleted before
            // locking, so a fresh file is created.
            if (lockFile.exists() && isLockStale()) {
                logger.debug("Detected stale lock file, cleaning up")
                deleteStaleLock()
            }
            
            logger.debug("Attempting to acquire lock file at: ${lockFile.absolutePath}")
            if (!lockFile.exists()) {
                lockFile.createNewFile()
            }
            
            lockFileAccess = RandomAccessFile(lockFile, "rw")
            val channel = lockFileAccess?.channel
            if (channel == null) {
                logger.warn("Could not get file channel for lock file")
                throw RuntimeException("File channel is null")
            }
            // tryLock returns null instead of blocking when another process holds the lock.
            fileLock = channel.tryLock()
            
            if (fileLock == null) {
                logger.debug("Initial lock attempt failed, checking if lock is stale")
                
                // Second chance: the lock is held but the record may still look stale, so the file
                // is deleted, the handle closed, and after a 100 ms pause a new file is created
                // and locked.
                if (lockFile.exists() && isLockStale()) {
                    logger.debug("Lock file appears stale, forcing cleanup")
                    deleteStaleLock()
                    lockFileAccess?.close()
                    lockFileAccess = null
                    
                    Thread.sleep(100)
                    lockFile.createNewFile()
                    lockFileAccess = RandomAccessFile(lockFile, "rw")
                    fileLock = lockFileAccess?.channel?.tryLock()
                }
                
                // Still unlocked, so a live instance is assumed; the handle is dropped and that
                // instance is signalled.
                if (fileLock == null) {
                    logger.debug("File lock failed - another instance is running")
                    lockFileAccess?.close()
                    lockFileAccess = null
                    signalExistingInstance()
                    return false
                }
            }
            
            // A bind failure is only logged, because the file lock alone decides success.
            try {
                serverSocket = ServerSocket(port)
                logger.debug("Successfully bound to port $port")
            } catch (e: Exception) {
                logger.error("Could not bind to port $port: ${e.message}")
            }
            
            // The record is written only after the lock is held, so other starts read this pid and
            // a fresh timestamp.
            writeLockInfo()
            startHeartbeat()
            
            logger.debug("Successfully acquired single instance lock")
            true
            
        } catch (e: Exception) {
            logger.warn("Failed to acquire instance lock", e)
            // Any exception clears the partial state; the existing instance is signalled only if
            // the lock file exists and the message contains "locked".
            runCatching { lockFileAccess?.close() }
            lockFileAccess = null
            fileLock = null
            logger.debug("Lock file exists: ${lockFile.exists()}")
            logger.debug("Lock dir exists: ${lockDir.exists()}")
            logger.debug("Lock dir writable: ${lockDir.canWrite()}")
            
            if (lockFile.exists() && e.message?.contains("locked") == true) {
                signalExistingInstance()
            } else {
                logger.warn("Lock acquisition failed due to: ${e.message}")
            }
            false
        }
    }
    
    /**
     * Check if lock file is stale (unreadable, process no longer exists, or timestamp too old)
     */
    private fun isLockStale(): Boolean {
        return try {
            if (!lockFile.exists()) {
                false
            } else {

                var info = lockFile.readText().trim()

                if (info.isEmpty()) {
                    // An empty file may have just been created by another instance that has not
                    // written its record yet, so it is not treated as stale.
                    false
                } else {
                    // The record must be exactly "pid:timestamp". For example,
                    // "1234:1700000000000" with pid 1234 alive and now at 1700000400000 gives an
                    // age of 400000 ms, which exceeds 300000, so the lock is stale. A wrong field
                    // count or a non-numeric field also returns true.
                    val parts = info.split(":")

                    if (parts.size != 2) {
                        true
                    } else {
                        val pid = parts[0].toLongOrNull() ?: return true
                        val timestamp = parts[1].toLongOrNull() ?: return true

                        if (!isProcessAlive(pid)) {
                            logger.debug("Process ${pid} is no longer running")
                            true
                        } else {
                            val now = System.currentTimeMillis()
                            // 300000 ms is five minutes, longer than the two-minute heartbeat, so
                            // a live holder refreshes the record before it ages out.
                            if (now - timestamp > 300000) {
                                logger.debug("Lock file is old (${now - timestamp}ms), might be stale")
                                true
                            } else {
                                false
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("Error checking if lock file is stale: ${e.message}")
            // Read errors count as stale, so an unreadable file gets deleted and retaken.
            true
        }
    }
    
    private fun deleteStaleLock() {
        try {
            lockFile.delete()
            logger.debug("Cleaned up stale lock file")
        } catch (e: Exception) {
            logger.error("Failed to cleanup stale lock file: ${e.message}")
        }
    }
    
    private fun writeLockInfo() {
        try {
            // setLength(0) truncates the file and moves the file pointer back to 0, so each
            // heartbeat write replaces the record instead of appending to it.
            lockFileAccess?.setLength(0)
            lockFileAccess?.writeBytes("${ProcessHandle.current().pid()}:${System.currentTimeMillis()}")
        } catch (e: Exception) {
            logger.error("Failed to update lock file timestamp: ${e.message}")
        }
    }
    
    private fun startHeartbeat() {
        // The daemon thread keeps the heartbeat from holding the JVM open.
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "SingleInstance-Heartbeat").apply {
                isDaemon = true
            }
        }
        
        // The first refresh runs two minutes after start, then every two minutes.
        heartbeatExecutor?.scheduleAtFixedRate({
            writeLockInfo()
        }, 2, 2, TimeUnit.MINUTES)
    }
    
    /**
     * ProcessHandle.of is tried first. Only when it finds no handle does the code fall back to
     * tasklist on Windows or to "ps -p" elsewhere, where exit code 0 means the process is alive.
     * An unknown OS counts as alive, so the lock is not taken over; an exception counts as dead.
     */
    private fun isProcessAlive(pid: Long): Boolean {
        return try {
            val processHandle = ProcessHandle.of(pid)
            if (processHandle.isPresent) {
                processHandle.get().isAlive
            } else {
                val os = System.getProperty("os.name").lowercase()
                when {
                    os.contains("windows") -> {
                        val process = ProcessBuilder("tasklist", "/FI", "PID eq $pid", "/FO", "CSV").start()
                        val output = process.inputStream.bufferedReader().readText()
                        process.waitFor()
                        // CSV output quotes every field, so matching the quoted pid keeps 1234
                        // from matching 12345.
                        output.contains("\"$pid\"")
                    }
                    os.let { it.contains("mac") || it.contains("linux") || it.contains("unix") } -> {
                        val process = ProcessBuilder("ps", "-p", pid.toString()).start()
                        process.waitFor() == 0
                    }
                    else -> {
                        logger.error("Unknown OS: $os, cannot check process status")
                        true
                    }
                }
            }
        } catch (e: Exception) {
            logger.info("Error checking if process $pid is alive: ${e.message}")
            false
        }
    }
    
    override fun release() {
        try {
            // The heartbeat is stopped first, so it does not write through the handle closed
            // below; it gets up to 5 seconds before being forced down.
            heartbeatExecutor?.shutdown()
            try {
                if (heartbeatExecutor?.awaitTermination(5, TimeUnit.SECONDS) != true) {
                    heartbeatExecutor?.shutdownNow()
                }
            } catch (e: InterruptedException) {
                heartbeatExecutor?.shutdownNow()
            }
            
            serverSocket?.close()
            fileLock?.release()
            lockFileAccess?.close()
            if (lockFile.exists()) {
                // Deleting the file leaves no record behind, so the next start creates a new file.
                lockFile.delete()
            }
            logger.debug("Released single instance lock")
        } catch (e: Exception) {
            logger.error("Error releasing instance lock: ${e.message}")
        }
    }
    
    /**
     * Sends one ACTIVATE line to the fixed port. A refused connection is only logged, and the
     * notice is shown either way.
     */
    fun signalExistingInstance() {
        try {
            Socket("localhost", port).use { socket ->
                val outputStream = socket.getOutputStream()
                outputStream.write("ACTIVATE\n".toByteArray())
                logger.debug("Sent activation signal to existing instance")
            }
        } catch (e: Exception) {
            logger.info("Could not signal existing instance: ${e.message}")
        }
        
        showAlreadyRunningNotice()
    }
    
    /**
     * Launches an OS-specific helper without waiting for it: osascript on mac, a PowerShell
     * message box on Windows, and notify-send otherwise. If launching throws, the text goes to
     * standard output.
     */
    private fun showAlreadyRunningNotice() {
        try {
            val os = System.getProperty("os.name").lowercase()
            when {
                os.contains("mac") -> {
                    ProcessBuilder("osascript", "-e", "display notification \"Cunning Clipboard is already running\" with title \"Cunning Clipboard\"").start()
                }
                os.contains("windows") -> {
                    ProcessBuilder("powershell", "-Command", "Add-Type -AssemblyName System.Windows.Forms; [System.Windows.Forms.MessageBox]::Show('Cunning Clipboard is already running', 'Cunning Clipboard', 'OK', 'Information')").start()
                }
                else -> {
                    ProcessBuilder("notify-send", "Cunning Clipboard", "Application is already running").start()
                }
            }
        } catch (e: Exception) {
            logger.error("Could not show notification: ${e.message}")
            System.out.println("Cunning Clipboard is already running")
        }
    }
}
