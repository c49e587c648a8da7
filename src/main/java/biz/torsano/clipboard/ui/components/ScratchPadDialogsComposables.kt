/*
 * Provides fixed-text composable lambdas for the scratch pad dialogs: four take a RowScope
 * receiver for use in button content slots, while the two room lambdas take no receiver and fit
 * any composable slot.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable content lambdas used by the scratch pad dialogs.
 */
internal object ScratchPadDialogsComposables {

    val copyLinkContent: @Composable RowScope.() -> Unit = { CopyLinkContent() }
    val closeContent: @Composable RowScope.() -> Unit = { CloseContent() }
    /**
     * No receiver here, so this label can be invoked outside a RowScope, unlike the button labels
     * around it.
     */
    val shareRoomContent: @Composable () -> Unit = { ShareRoomContent() }
    val importContent: @Composable RowScope.() -> Unit = { ImportContent() }
    val cancelContent: @Composable RowScope.() -> Unit = { CancelContent() }
    val importRoomContent: @Composable () -> Unit = { ImportRoomContent() }

    @Composable
    private fun RowScope.CopyLinkContent() {
        Text("Copy Link")
    }

    @Composable
    private fun RowScope.CloseContent() {
        Text("Close")
    }

    @Composable
    private fun ShareRoomContent() {
        Text("Share Room")
    }

    @Composable
    private fun RowScope.ImportContent() {
        Text("Import")
    }

    @Composable
    private fun RowScope.CancelContent() {
        Text("Cancel")
    }

    @Composable
    private fun ImportRoomContent() {
        Text("Import Room")
    }
}
