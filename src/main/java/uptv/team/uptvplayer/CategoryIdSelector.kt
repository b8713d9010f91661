/*
 * Maps a category to its id text; a null id becomes an empty sequence.
 */
package uptv.team.uptvplayer

import uptv.team.uptvplayer.data.XtreamCategory

internal object CategoryIdSelector : (XtreamCategory) -> CharSequence {
    override fun invoke(category: XtreamCategory): CharSequence = category.categoryId ?: ""
}
