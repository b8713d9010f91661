/*
 * Orders categories by the position of their id in the given list; ids not in the list count as
 * Int.MAX_VALUE, so they sort last and tie with each other.
 */
package uptv.team.uptvplayer

import uptv.team.uptvplayer.data.XtreamCategory

internal class XtreamCategoryOrder(
    private val orderList: List<String?>
) : Comparator<XtreamCategory> {
    override fun compare(o1: XtreamCategory, o2: XtreamCategory): Int {
        val idx1 = orderList.indexOf(o1.categoryId).takeIf { it != -1 } ?: Int.MAX_VALUE
        val idx2 = orderList.indexOf(o2.categoryId).takeIf { it != -1 } ?: Int.MAX_VALUE
        return compareValues(idx1, idx2)
    }
}
