/*
 * Groups streams by category id for Grouping operations such as eachCount or fold; null ids share
 * the empty key.
 */
package uptv.team.uptvplayer

import kotlin.collections.Grouping
import uptv.team.uptvplayer.data.XtreamStream

internal class XtreamStreamGrouping(
    private val source: Iterable<XtreamStream>
) : Grouping<XtreamStream, String> {
    override fun sourceIterator(): Iterator<XtreamStream> = source.iterator()
    override fun keyOf(element: XtreamStream): String = element.categoryId ?: ""
}
