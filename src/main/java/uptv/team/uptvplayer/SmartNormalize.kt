package uptv.team.uptvplayer

/**
 * Lower case with only letters and digits kept, so "spider man" finds "Spider-Man".
 */
fun smartNormalize(text: String): String = text.lowercase().filter { it.isLetterOrDigit() }
