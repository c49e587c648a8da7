/*
 * Keeps the fixed texts of a safe-creation dialog as composable lambdas on a singleton, so the
 * dialog can pass the same instances to its slots on each recomposition. The two button labels
 * take a RowScope to fit button content; the rest take no arguments.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SafeCreationDialogSingletons {
    
    /**
     * The RowScope parameter lets this value stand in for RowScope-receiver content; the text
     * ignores it.
     */
    val createSafeLambda = @Composable { scope: RowScope ->
        Text("Create Safe")
    }
    
    val cancelLambda = @Composable { scope: RowScope ->
        Text("Cancel")
    }
    
    /**
     * The parameterless lambdas from here on fit plain composable slots, such as a title, label or
     * placeholder.
     */
    val createNewSafeLambda = @Composable {
        Text("Create New Safe")
    }
    
    val safeNameLambda = @Composable {
        Text("Safe Name")
    }
    
    val mySafeLambda = @Composable {
        Text("My Safe")
    }
    
    val descriptionLambda = @Composable {
        Text("Description (Optional)")
    }
    
    val storePasswordsLambda = @Composable {
        Text("Store passwords, documents, and other sensitive items")
    }
    
    val masterPasswordLambda = @Composable {
        Text("Master Password")
    }
    
    val encryptWarningLambda = @Composable {
        Text("This will encrypt your entire safe")
    }
    
    val confirmPasswordLambda = @Composable {
        Text("Confirm Password")
    }
    
    val colorLambda = @Composable {
        Text("Color")
    }
    
    val autoLockLambda = @Composable {
        Text("Auto-lock")
    }
}
