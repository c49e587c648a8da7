/*
 * Keeps three composable lambdas for a notes list on a singleton, so each is created once when the
 * object initializes and the same instance is reused on every recomposition. They supply a search
 * placeholder text, a create-note label and a loading spinner.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object NotesListSingletons {
    
    val searchNotesLambda = @Composable {
        Text("Search notes...")
    }
    
    /**
     * The lambda takes a RowScope, so it can be passed where RowScope-receiver content, such as a
     * button body, is expected; Kotlin treats the two function types as interchangeable.
     */
    val createNoteLambda = @Composable { scope: RowScope ->
        Text("Create New Note")
    }
    
    /**
     * A 24 dp spinner inside 16 dp padding on every side makes this item 56 dp square.
     */
    val boxLambda = @Composable { scope: LazyItemScope ->
        Box(
            modifier = Modifier.padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        }
    }
}
