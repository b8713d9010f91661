/*
 * Groups streams by category id so counts can be taken per category; streams with no category fall
 * under the empty-string key.
 */
package uptv.team.uptvplayer

import uptv.team.uptvplayer.data.XtreamStream

import kotlin.collections.Grouping

class FavoriteCountGrouping(private val source: Iterable<XtreamStream>) : Grouping<XtreamStream, String> {
    override fun sourceIterator(): Iterator<XtreamStream> = source.iterator()

    override fun keyOf(element: XtreamStream): String = element.categoryId ?: ""
}
