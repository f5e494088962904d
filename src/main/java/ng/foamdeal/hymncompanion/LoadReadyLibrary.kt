/*
 * Opens both libraries, initialises score content and packs them with an empty-query search
 * result; any throwable becomes a failed Result.
 */
package ng.foamdeal.hymncompanion

import android.content.Context

suspend fun loadReadyLibrary(context: Context): Result<ReadyLibrary> = try {
    val repository = HymnRepository.open(context.applicationContext)
    val personal = PersonalLibrary.open(context.applicationContext)
    ScoreContent.initialize(context.applicationContext)
    Result.success(ReadyLibrary(repository, personal, repository.search("")))
} catch (throwable: Throwable) {
    Result.failure(throwable)
}
