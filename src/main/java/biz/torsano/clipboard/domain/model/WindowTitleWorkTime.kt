package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Temps de travail par titre de fenêtre
 * 
 * @param windowTitle Titre de fenêtre
 * @param totalMinutes Temps total estimé en minutes
 * @param isSelected État de sélection
 * @param clipboardItems Liste des éléments clipboard associés à ce titre
 */
@Serializable
data class WindowTitleWorkTime(
    val windowTitle: String?,
    val totalMinutes: Int,
    val isSelected: Boolean = true,
    val clipboardItems: List<ClipboardItemReference>
)
