package biz.torsano.clipboard.icons

import java.io.InputStream

/**
 * Reads the program's own resources from the class path.
 */
object ResourceLoader {
    private const val LOGO_PATH = "icons/cunning.png"
    private const val UNKNOWN_APP_PATH = "icons/unknown_app.png"

    /** The program's logo, used as the source icon of items the program makes itself. */
    val logoBytes: ByteArray? by lazy { readBytes(LOGO_PATH) }

    private val unknownAppIcon: ByteArray? by lazy { readBytes(UNKNOWN_APP_PATH) }

    /** The icon shown for items whose source application is not known. */
    fun getUnknownAppBytes(): ByteArray? = unknownAppIcon

    /** Opens a class-path resource, or null when there is none under that path. */
    fun openResource(path: String): InputStream? =
        ResourceLoader::class.java.classLoader.getResourceAsStream(path.removePrefix("/"))

    private fun readBytes(path: String): ByteArray? = openResource(path)?.use { it.readBytes() }
}
