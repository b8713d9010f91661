/*
 * Shows a list of XtreamStream channels in a RecyclerView, each row with the channel name, a logo
 * loaded through Glide and an optional EPG title looked up by stream id in epgMap. updateList
 * swaps the list and the map together and redraws every row. getPositionById maps a stream id back
 * to a row position. Clicking a row passes its channel to onChannelClick, and focus toggles a
 * highlight background.
 */
package uptv.team.uptvplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import uptv.team.uptvplayer.data.XtreamStream

class SearchAdapter(
    private var channels: List<XtreamStream>,
    private var epgMap: Map<Int, String>,
    private val onChannelClick: (XtreamStream) -> Unit
) : RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return SearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        holder.bind(channels[position])
    }

    override fun getItemCount(): Int = channels.size

    /**
     * Both fields are replaced before notifyDataSetChanged, so rebound rows read the new map.
     */
    fun updateList(newList: List<XtreamStream>, newEpg: Map<Int, String>) {
        channels = newList
        epgMap = newEpg
        notifyDataSetChanged()
    }

    // Возвращает позицию канала по ID
    fun getPositionById(streamId: Int): Int {
        // Returns -1 when no channel has this id; with duplicate ids the first match wins.
        return channels.indexOfFirst { it.streamId == streamId }
    }

    /**
     * Inner, so bind reads the adapter's current epgMap and onChannelClick, including maps set
     * later by updateList.
     */
    inner class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val imgLogo: ImageView = view.findViewById(R.id.imgLogo)
        /**
         * Nullable because findViewById gives null when the layout lacks tvProgram; bind then
         * skips the EPG text.
         */
        val tvEpg: TextView? = view.findViewById(R.id.tvProgram)

        fun bind(channel: XtreamStream) {
            tvName.text = channel.name

            if (!channel.streamIcon.isNullOrEmpty()) {
                Glide.with(itemView.context)
                    .load(channel.streamIcon)
                    .placeholder(R.drawable.ic_tv)
                    .into(imgLogo)
            } else {
                // Set explicitly because recycled holders would otherwise keep the previous
                // channel's logo.
                imgLogo.setImageResource(R.drawable.ic_tv)
            }

            val epgTitle = epgMap[channel.streamId]
            tvEpg?.let {
                if (epgTitle != null) {
                    it.text = epgTitle
                    it.visibility = View.VISIBLE
                } else {
                    // Cleared and hidden so a recycled row does not show the previous channel's
                    // title.
                    it.text = ""
                    it.visibility = View.GONE
                }
            }

            // Listeners are set again on every bind and capture the current channel.
            itemView.setOnClickListener { onChannelClick(channel) }

            itemView.setOnFocusChangeListener { _, hasFocus ->
                itemView.isSelected = hasFocus
                if (hasFocus) {
                    itemView.setBackgroundResource(R.drawable.selector_item_focus)
                } else {
                    itemView.background = null
                }
            }
        }
    }
}
