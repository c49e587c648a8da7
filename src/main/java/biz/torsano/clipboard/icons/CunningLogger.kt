package biz.torsano.clipboard.icons

import org.apache.logging.log4j.LogManager

/**
 * Logger facade over Log4j. Every factory entry point takes the owner (an object, a class or a
 * name) and returns a [Logger] named after it.
 */
class Logger(private val delegate: org.apache.logging.log4j.Logger) {
    fun debug(message: String) = delegate.debug(message)
    fun info(message: String) = delegate.info(message)
    fun log(message: String) = delegate.info(message)
    fun warn(message: String, t: Throwable? = null) = delegate.warn(message, t)
    fun error(message: String, t: Throwable? = null) = delegate.error(message, t)

    companion object {
        fun forTag(tag: String): Logger = CunningLogger.getLogger(tag)
    }
}

open class LoggerFactory {
    val factory: LoggerFactory get() = this

    fun getLogger(owner: Any): Logger = Logger(LogManager.getLogger(nameOf(owner)))
    fun create(owner: Any): Logger = getLogger(owner)
    fun of(owner: Any): Logger = getLogger(owner)
    fun getLoggers(owner: Any): Logger = getLogger(owner)
    fun loggerFor(owner: Any): Logger = getLogger(owner)

    private fun nameOf(owner: Any): String = when (owner) {
        is String -> owner
        is Class<*> -> owner.name
        else -> owner.javaClass.name
    }
}

object CunningLogger : LoggerFactory()

object AppLogger : LoggerFactory()
