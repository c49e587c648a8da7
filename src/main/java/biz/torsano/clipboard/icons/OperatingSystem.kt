package biz.torsano.clipboard.icons

/**
 * The operating system the program runs on, told by the os.name system property.
 */
enum class OperatingSystem {
    MACOS,
    WINDOWS,
    LINUX;

    companion object {
        val current: OperatingSystem by lazy {
            val osName = System.getProperty("os.name", "").lowercase()
            when {
                osName.contains("mac") || osName.contains("darwin") -> MACOS
                osName.contains("win") -> WINDOWS
                else -> LINUX
            }
        }
    }
}
