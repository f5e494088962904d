/*
 * Holds the download state of one mix: a progress fraction, whether it is running, and an optional
 * error message.
 */
package ng.foamdeal.hymncompanion

data class AudioDownload(val progress: Float = 0f, val busy: Boolean = false, val error: String? = null)
