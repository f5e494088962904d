/*
 * Launches ScoreContent.importFromApk for the given Uri in scope, passing the application context.
 */
package ng.foamdeal.hymncompanion

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.launch

fun ScoreContent.startImport(context: Context, uri: Uri) {
    scope.launch { ScoreContent.importFromApk(context.applicationContext, uri) }
}
