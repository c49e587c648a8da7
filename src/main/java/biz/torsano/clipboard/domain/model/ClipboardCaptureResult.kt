package biz.torsano.clipboard.domain.model

import androidx.compose.ui.graphics.Color
import java.io.Serializable

/**
 * Résultat de capture
 */
data class ClipboardCaptureResult(
    val contentType: ContentType,
    val formatData: ClipboardData,
    val sourceApplication: String,
    val sourceAppIcon: ByteArray,
    val windowTitle: String? = null,
    val bgColor: Color? = null,
    val displayText: String,    // text : pour l'affichage
    val searchable: String,

    val thumbnail: ByteArray? = null, // miniature pour l'affichage
    val plainText: String,        // version texte brut
    val filePaths: List<String>? = null,
    val availableFormats: List<String>
) : Serializable
