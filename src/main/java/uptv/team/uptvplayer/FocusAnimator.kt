/*
 * Gives a view a focus zoom: when focused it grows to the given scale with a slight overshoot and
 * lifts via translationZ, and when focus leaves it eases back to normal size and elevation.
 */
package uptv.team.uptvplayer

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

object FocusAnimator {

    // Reusable scale animation for any view
    fun addScale(view: View, scale: Float = 1.05f) {
        // Replaces any focus listener already on the view, so only the last call's scale applies.
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .translationZ(8f)
                    .setDuration(250L)
                    .setInterpolator(OvershootInterpolator(1.2f))
                    .start()
            } else {
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .setDuration(200L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }
    }
}
