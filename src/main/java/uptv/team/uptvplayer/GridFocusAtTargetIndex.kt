/*
 * After the grid's next layout, this focuses the view at the target index, falling back to the
 * grid itself, then clears the activity's group-switching flag.
 */
package uptv.team.uptvplayer

import android.view.ViewTreeObserver

class GridFocusAtTargetIndex(
    private val activity: MainActivity,
    private val targetIndex: Int,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        activity.rvGrid.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val lm = activity.rvGrid.layoutManager
        val v = lm?.findViewByPosition(targetIndex)
        if (v != null) v.requestFocus()
        else activity.rvGrid.requestFocus()
        activity.isGroupSwitching = false
    }
}
