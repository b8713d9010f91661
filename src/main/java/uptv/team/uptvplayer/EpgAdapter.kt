/*
 * Shows program guide entries in a RecyclerView. Each row gets a time, a date, a title and a
 * status badge: REC for past programs, LIVE for the one airing now, and hidden otherwise. Clicks
 * and focus pass the EpgItem straight to the constructor callbacks.
 */
package uptv.team.uptvplayer

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class EpgAdapter(
    private var items: List<EpgItem>,
    private val onItemClick: (EpgItem) -> Unit,
    private val onItemFocus: (EpgItem) -> Unit
) : RecyclerView.Adapter<EpgAdapter.EpgViewHolder>() {

    inner class EpgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tvEpgTime)
        val tvDate: TextView = itemView.findViewById(R.id.tvEpgDate)
        val tvTitle: TextView = itemView.findViewById(R.id.tvEpgTitle)
        val tvStatus: TextView = itemView.findViewById(R.id.tvArchiveBadge) // Reusando ID

        fun bind(item: EpgItem) {
            tvTime.text = item.time
            tvDate.text = item.date
            tvTitle.text = item.title

            // isPast takes precedence, so a past item never gets the live badge, whatever its
            // timestamps say.
            if (item.isPast) {
                tvStatus.text = itemView.context.getString(R.string.badge_rec)
                tvStatus.setTextColor(Color.parseColor("#FFA000")) // Laranja
                tvStatus.visibility = View.VISIBLE
                tvTitle.setTextColor(Color.parseColor("#AAAAAA"))
            } else {
                // VErifica se é o programa atual
                val now = System.currentTimeMillis() / 1000
                // The interval is half-open and in epoch seconds. With start 1000 and stop 2000, a
                // "now" of 1000 is live and a "now" of 2000 is not. Status is computed only at
                // bind time, so a row stays as drawn until it is rebound.
                if (now >= item.startTimestamp && now < item.stopTimestamp) {
                     tvStatus.text = itemView.context.getString(R.string.badge_live)
                     tvStatus.setTextColor(Color.parseColor("#4CAF50")) // Verde
                     tvStatus.visibility = View.VISIBLE
                     tvTitle.setTextColor(Color.WHITE)
                } else {
                     tvStatus.visibility = View.GONE
                     tvTitle.setTextColor(Color.WHITE)
                }
            }

            itemView.setOnClickListener { onItemClick(item) }
            
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onItemFocus(item)
                }
            }
        }
    }

    fun updateList(newItems: List<EpgItem>) {
        // The list is replaced wholesale, and every row is rebound without a diff.
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_epg, parent, false)
        return EpgViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size
}
