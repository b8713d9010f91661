/*
 * After the groups grid lays out, this focuses the item at the given index, or the grid if no view
 * exists there; removing itself first makes it run once.
 */
package uptv.team.uptvplayer

import android.view.ViewTreeObserver

class GroupsFocusAtGroupIndex(
    private val activity: MainActivity,
    private val groupIndex: Int,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        activity.rvGridGroups.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val m = activity.rvGridGroups.layoutManager
        val v = m?.findViewByPosition(groupIndex)
        if (v != null) v.requestFocus()
        else activity.rvGridGroups.requestFocus()
    }
}
