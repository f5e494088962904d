package ng.foamdeal.hymncompanion

const val AUDIO_ORIGIN = "https://hymnal.example/hymn/audio/"

// Voice parts as bit flags of a mix mask.
val singingParts = listOf(
    1 to "Soprano",
    2 to "Alto",
    4 to "Tenor",
    8 to "Bass",
)

/**
 * Mask 15 has all four bits set; 5 gives "Soprano + Tenor"; 0 gives an empty string.
 */
fun mixName(mask: Int): String {
    if (mask == 15) return "All voices"
    return singingParts.filter { (value, _) -> mask and value != 0 }.joinToString(" + ") { (_, name) -> name }
}
