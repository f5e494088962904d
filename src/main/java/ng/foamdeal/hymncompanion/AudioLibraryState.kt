/*
 * The immutable snapshot that AudioLibrary publishes. Catalogue entries are keyed by hymn id,
 * while saved sizes and download progress are keyed by mix hash, and revision increments whenever
 * files change.
 */
package ng.foamdeal.hymncompanion

data class AudioLibraryState(
    val hymns: Map<String, HymnAudio> = emptyMap(),
    val loading: Boolean = false,
    val error: String? = null,
    val loaded: Boolean = false,
    val saved: Map<String, Long> = emptyMap(),
    val downloads: Map<String, AudioDownload> = emptyMap(),
    val wifiOnly: Boolean = false,
    val revision: Int = 0,
    val lastCheckedAt: Long = 0L,
)
