package uptv.team.uptvplayer

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridFocusLayoutManager(context: Context, private val span: Int) : GridLayoutManager(context, span) {

    /**
     * Returning a view consumes the key. Calling super lets the default focus search decide.
     */
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        val position = getPosition(focused)
        if (position == RecyclerView.NO_POSITION) return super.onInterceptFocusSearch(focused, direction)

        when (direction) {
            View.FOCUS_LEFT -> {
                // Si no es la primera columna, movemos el foco al elemento de la izquierda
                if (position % span != 0) {
                    // If the left neighbour is not laid out, focus stays put.
                    return findViewByPosition(position - 1) ?: focused
                }
                // Si es la primera columna, dejamos que el sistema intente salir hacia el menú lateral (si existe)
            }
            // Move one row down (clamped to the last item); if the target is not laid out yet,
            // scroll to it and focus it after layout. Always consumed.
            View.FOCUS_DOWN -> {
                val currentRow = position / span
                // Example: with span 4 and 10 items, position 5 is in row 1 of last row 2 and
                // moves to 9. Position 7 targets 11, which is clamped to 9.
                val lastRow = (itemCount - 1) / span
                if (currentRow < lastRow) {
                    var nextPos = position + span
                    if (nextPos >= itemCount) {
                        nextPos = itemCount - 1
                    }
                    return findViewByPosition(nextPos) ?: run {
                        (focused.parent as? RecyclerView)?.let { rv ->
                            rv.scrollToPosition(nextPos)
                            // The lookup is posted so it runs after the layout pass triggered by
                            // the scroll.
                            rv.post { findViewByPosition(nextPos)?.requestFocus() }
                        }
                        focused
                    }
                }
                return focused
            }
            // Move one row up; if the target is not laid out yet, scroll to it and focus it
            // after layout. Always consumed.
            View.FOCUS_UP -> {
                val currentRow = position / span
                if (currentRow > 0) {
                    val targetRowStart = position - span
                    return findViewByPosition(targetRowStart) ?: run {
                        (focused.parent as? RecyclerView)?.let { rv ->
                            rv.scrollToPosition(targetRowStart)
                            rv.post { findViewByPosition(targetRowStart)?.requestFocus() }
                        }
                        focused
                    }
                }
                return focused
            }
            View.FOCUS_RIGHT -> {
                // Si es la última columna, el foco se queda donde está
                if (position % span == span - 1) {
                    return focused
                }
            }
        }

        return super.onInterceptFocusSearch(focused, direction)
    }
}
