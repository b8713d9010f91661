/*
 * Binds each recent film to a card whose look depends on the activity's expandedPosition. The
 * expanded card shows its hidden layout, is scaled to 1.15 and stays opaque, while the other cards
 * fade to 0.2 alpha. When expandedPosition is -1, every card is opaque. A click on a card that is
 * not expanded stores its position in the activity, rebinds every card and then moves focus back
 * to it. A click on the expanded card calls the activity's playVod. Category names and years come
 * from the activity's allCategories and extractYearFromTitle.
 */
package uptv.team.uptvplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import uptv.team.uptvplayer.data.XtreamVodStream

/**
 * Film cards: the first OK expands a card and dims the others, a second OK on the expanded card
 * plays the film.
 */
class RecentAdapter(
    private val items: List<XtreamVodStream>,
    private val activity: MoviesActivity
) : RecyclerView.Adapter<MoviesActivity.RecentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoviesActivity.RecentViewHolder {
        // Clipping is off so cards scaled up can draw outside their bounds.
        parent.clipChildren = false
        parent.clipToPadding = false
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_recent, parent, false)
        return MoviesActivity.RecentViewHolder(view)
    }

    override fun onBindViewHolder(holder: MoviesActivity.RecentViewHolder, position: Int) {
        val item = items[position]
        holder.tvDetailTitle.text = item.name

        // Falls back to "Movie" when no category has this id, or when the matching category has a
        // null name.
        val categoryName = activity.allCategories.find { it.categoryId == item.categoryId }?.categoryName ?: "Movie"
        val year = activity.extractYearFromTitle(item.name)
        // For example, category "Action" with year "1999" shows "Action | 1999", and an empty year
        // leaves just "Action".
        holder.tvDetailGenre.text = if (year.isNotEmpty()) "$categoryName | $year" else categoryName
        holder.tvDetailRating.text = "Rating: ${item.rating ?: "N/A"}"
        holder.tvDetailPlot.text = item.plot ?: ""

        if (!item.streamIcon.isNullOrEmpty()) {
            // Glide shows the ic_movie drawable when the icon URL fails to load.
            Glide.with(holder.itemView.context).load(item.streamIcon).error(R.drawable.ic_movie).into(holder.imgPoster)
        } else {
            holder.imgPoster.setImageResource(R.drawable.ic_movie)
        }

        val expanded = position == activity.expandedPosition
        holder.hiddenLayout.visibility = if (expanded) View.VISIBLE else View.GONE
        holder.itemView.scaleX = if (expanded) 1.15f else 1f
        holder.itemView.scaleY = holder.itemView.scaleX
        holder.itemView.alpha = if (expanded || activity.expandedPosition == -1) 1.0f else 0.2f

        holder.itemView.setOnClickListener {
            // Reads the holder's position at click time rather than the position captured at bind.
            // NO_POSITION means the holder is no longer in the adapter, so the click is ignored.
            val currentPos = holder.adapterPosition
            if (currentPos == RecyclerView.NO_POSITION) return@setOnClickListener
            if (activity.expandedPosition == currentPos) {
                activity.playVod(item)
            } else {
                activity.expandedPosition = currentPos
                // The whole list is rebound because every card's alpha and scale depend on
                // expandedPosition, not just the clicked card's.
                notifyDataSetChanged()
                // Posting runs the focus request after the rebind has been laid out, when the
                // holder for currentPos can be found. If that card is off screen, the lookup
                // returns null and nothing gets focus.
                activity.rvRecent.post {
                    activity.rvRecent.findViewHolderForAdapterPosition(currentPos)?.itemView?.requestFocus()
                }
            }
        }

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            holder.viewBorder.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
            // Focus enlarges a card to 1.10 only while no card is expanded. Otherwise a focused
            // card keeps the scale set at bind.
            if (hasFocus && activity.expandedPosition == -1) {
                view.animate().scaleX(1.10f).scaleY(1.10f).setDuration(150).start()
            } else if (!hasFocus && activity.expandedPosition != holder.adapterPosition) {
                // On losing focus a card shrinks back to 1.0, unless it is the expanded card,
                // which keeps its 1.15.
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }
    }

    override fun getItemCount() = items.size
}
