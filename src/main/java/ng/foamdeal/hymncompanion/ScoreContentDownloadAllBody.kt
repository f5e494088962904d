package ng.foamdeal.hymncompanion

import android.content.Context

suspend fun ScoreContent.downloadAllBody(
    context: Context
) {
    // Passes the application context so a long download holds no Activity.
    downloadAll(context.applicationContext)
}
