/*
 * One recording for a voice-part mask. Its URL is the origin, then the hash, then .m4a.
 */
package ng.foamdeal.hymncompanion

data class AudioMix(val mask: Int, val sha256: String, val bytes: Long, val durationMs: Long) {
    val url: String get() = AUDIO_ORIGIN + sha256 + ".m4a"
}
