/*
 * Binds channel streams to grid cells showing the name, EPG text looked up by streamId, an
 * optional 1-based number and a Glide-loaded logo. The list, the EPG map and the highlighted
 * reorder index are held here, and every method that changes them notifies the RecyclerView.
 * updateEpg sends a payload so that only the EPG text is rewritten, while updateList forces full
 * rebinds.
 */
package uptv.team.uptvplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.util.Collections
import uptv.team.uptvplayer.data.XtreamStream

class GridChannelAdapter(
    private var channels: List<XtreamStream>,
    private var epgMap: Map<Int, String>,
    private val onClick: (XtreamStream, Int) -> Unit,
    private val onLongClick: (XtreamStream) -> Unit
) : RecyclerView.Adapter<GridChannelAdapter.ViewHolder>() {

    /**
     * Read only during full binds; setting it notifies nothing, so visible cells change only when
     * they are next rebound.
     */
    var showNumbers: Boolean = false

    // Visual indicator for reorder mode — index of the grabbed item (-1 = none)
    private var reorderPosition: Int = -1

    /**
     * Refreshes both the previous and the new index so the old cell loses the highlight and the
     * new one gains it; pass -1 to clear it.
     */
    fun setReorderMode(position: Int) {
        val old = reorderPosition
        reorderPosition = position
        if (old != -1) notifyItemChanged(old)
        if (position != -1) notifyItemChanged(position)
    }

    // Swap two items in the list without a full refresh
    fun moveItem(from: Int, to: Int) {
        // Swaps in a copy, so the caller's list is not changed here; reorderPosition stays at
        // from, so the highlight follows the item only after setReorderMode(to).
        val mutable = channels.toMutableList()
        Collections.swap(mutable, from, to)
        channels = mutable
        notifyItemMoved(from, to)
    }

    fun updateList(newChannels: List<XtreamStream>, newEpgMap: Map<Int, String>) {
        this.epgMap = newEpgMap
        this.channels = newChannels
        notifyDataSetChanged()
    }

    /**
     * Rebinds every row with the EPG_UPDATE payload, which the three-argument onBindViewHolder
     * turns into a text-only update.
     */
    fun updateEpg(newEpgMap: Map<Int, String>) {
        this.epgMap = newEpgMap
        // Usamos el PAYLOAD para que Glide no se entere de que hubo un cambio de EPG
        notifyItemRangeChanged(0, channels.size, "EPG_UPDATE")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_channel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stream = channels[position]
        holder.tvName.text = stream.name
        holder.tvEpg.text = epgMap[stream.streamId] ?: holder.itemView.context.getString(R.string.no_program)

        // Bindeo de dorsal
        if (showNumbers) {
            holder.tvNumber.visibility = View.VISIBLE
            holder.tvNumber.text = (position + 1).toString()
        } else {
            holder.tvNumber.visibility = View.GONE
        }

        // Null or empty icons skip Glide and show ic_tv directly.
        if (!stream.streamIcon.isNullOrEmpty()) {
            // Decoded at 150×150 with source and result cached on disk; ic_tv covers both loading
            // and failure.
            Glide.with(holder.itemView.context)
                .load(stream.streamIcon)
                .override(150, 150)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .placeholder(R.drawable.ic_tv)
                .error(R.drawable.ic_tv)
                .into(holder.ivLogo)
        } else {
            holder.ivLogo.setImageResource(R.drawable.ic_tv)
        }

        // Reorder mode — highlighted background on the grabbed item
        holder.itemView.setBackgroundResource(
            if (position == reorderPosition) R.drawable.bg_grid_cell_reorder else R.drawable.bg_grid_cell
        )

        // adapterPosition is read at click time, so it reflects moves made after this bind, while
        // stream is the one captured here.
        holder.itemView.setOnClickListener { onClick(stream, holder.adapterPosition) }
        holder.itemView.setOnLongClickListener { onLongClick(stream); true }
    }

    // Este es el bindeo secundario rápido
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any other payload, or none, falls through to super, which runs the full two-argument
        // bind.
        if (payloads.contains("EPG_UPDATE")) {
            // Solo actualizamos el texto; el Logo ni se entera
            val stream = channels[position]
            holder.tvEpg.text = epgMap[stream.streamId] ?: holder.itemView.context.getString(R.string.msg_no_epg)
        } else {
            // Bindeo pesado normal (fotos, etc.)
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount() = channels.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.ivGridChannelLogo)
        val tvName: TextView = view.findViewById(R.id.tvGridChannelName)
        val tvEpg: TextView = view.findViewById(R.id.tvGridChannelEpg)
        val tvNumber: TextView = view.findViewById(R.id.tvGridChannelNumber)
        /**
         * Set once per holder rather than per bind; selecting the texts lets a marquee TextView
         * scroll while focused.
         */
        init {
            view.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.12f).scaleY(1.12f).translationZ(10f).setDuration(200).start()
                    tvName.isSelected = true
                    tvEpg.isSelected = true
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(200).start()
                    tvName.isSelected = false
                    tvEpg.isSelected = false
                }
            }
        }
    }
}
