/*
 * Backs a RecyclerView channel list. It holds the XtreamStream list and draws each row with its
 * name, an optional 1-based number, the current program title, a logo, the active-channel
 * highlight and reorder styling. It reports clicks, long clicks and focus to the constructor
 * callbacks. Callers change state through updateList, moveItem, setReorderMode, updateEpg and
 * setActiveChannel; each one updates a field and then notifies only the rows affected, so bind
 * redraws them from the new state. EPG refreshes are sent as an "EPG_UPDATE" payload so that only
 * the program line is redrawn. One main-thread handler, shared by all rows, debounces focus
 * reports.
 */
package uptv.team.uptvplayer

import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.util.Collections
import uptv.team.uptvplayer.data.XtreamStream

class ChannelAdapter(
    private var channels: List<XtreamStream>,
    private val onChannelClick: (XtreamStream, Int) -> Unit,
    private val onChannelFocus: (XtreamStream, Int) -> Unit,
    private val onChannelLongClick: ((XtreamStream, Int) -> Unit)? = null
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    /**
     * streamId of the highlighted channel. It stays -1 until setActiveChannel is called, so until
     * then only a stream whose id is -1 would be highlighted.
     */
    private var activeStreamId: Int = -1
    /**
     * Program titles keyed by streamId. A missing or empty title makes the row show the no_program
     * string in a dimmer grey.
     */
    private var currentPrograms: Map<Int, String> = emptyMap()
    /**
     * Adapter position, not streamId, of the row drawn in reorder style. NO_POSITION means no row
     * is.
     */
    private var reorderPosition: Int = RecyclerView.NO_POSITION
    /**
     * Read only during bind. Setting it notifies nothing, so visible rows change only when they
     * are next rebound.
     */
    var showNumbers: Boolean = false

    // Lógica de Debounce para o foco
    private val focusHandler = Handler(Looper.getMainLooper())
    /**
     * Pending focus report, shared by every view holder. Focusing any row cancels whatever report
     * the previously focused row still had queued.
     */
    private var focusRunnable: Runnable? = null

    /**
     * Rows are matched by streamId and counted as unchanged when XtreamStream equality holds, so
     * only real insertions, removals, moves and edits are animated.
     */
    fun updateList(newChannels: List<XtreamStream>) {
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize() = channels.size
            override fun getNewListSize() = newChannels.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                return channels[oldPosition].streamId == newChannels[newPosition].streamId
            }
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                return channels[oldPosition] == newChannels[newPosition]
            }
        }
        // The diff must run before channels is replaced, because the callback reads channels as
        // the old list. Swapping first would compare the new list with itself.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        channels = newChannels
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Moves one item by swapping it with each neighbour in turn, so the rows in between shift by
     * one. For example, moving from 1 to 3 swaps (1,2) and then (2,3): the item lands at 3 and the
     * old items 2 and 3 end up at 1 and 2.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(channels, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(channels, i, i - 1)
            }
        }
        // Only the move is announced; no row is rebound.
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Redraws both the old and the new reorder row so that only one shows the reorder styling.
     * Pass NO_POSITION to leave reorder mode.
     */
    fun setReorderMode(position: Int) {
        val oldPos = reorderPosition
        reorderPosition = position
        if (oldPos != RecyclerView.NO_POSITION) notifyItemChanged(oldPos)
        if (reorderPosition != RecyclerView.NO_POSITION) notifyItemChanged(reorderPosition)
    }

    fun updateEpg(newPrograms: Map<Int, String>) {
        currentPrograms = newPrograms
        // Uses a payload so that onBindViewHolder updates only the program text and leaves logos
        // and listeners as they are.
        notifyItemRangeChanged(0, channels.size, "EPG_UPDATE")
    }

    fun setActiveChannel(streamId: Int) {
        // The old position is looked up before activeStreamId changes, so the previously
        // highlighted row is redrawn as normal.
        val oldPos = channels.indexOfFirst { it.streamId == activeStreamId }
        activeStreamId = streamId
        val newPos = channels.indexOfFirst { it.streamId == activeStreamId }
        if (oldPos != -1) notifyItemChanged(oldPos)
        if (newPos != -1) notifyItemChanged(newPos)
    }

    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvProgram: TextView = itemView.findViewById(R.id.tvProgram)
        val imgLogo: ImageView = itemView.findViewById(R.id.imgLogo)
        val layoutReorder: LinearLayout = itemView.findViewById(R.id.layoutReorder)
        val tvChannelNumber: TextView = itemView.findViewById(R.id.tvChannelNumber)

        /**
         * Each visual property is set in both branches, because recycled holders would otherwise
         * keep the previous row's styling.
         */
        fun bind(channel: XtreamStream, position: Int) {
            tvName.text = channel.name
            
            if (showNumbers) {
                tvChannelNumber.visibility = View.VISIBLE
                // Numbers come from the adapter position, so position 0 shows "1".
                tvChannelNumber.text = (position + 1).toString()
            } else {
                tvChannelNumber.visibility = View.GONE
            }

            val programTitle = currentPrograms[channel.streamId]
            if (!programTitle.isNullOrEmpty()) {
                tvProgram.text = programTitle
                tvProgram.setTextColor(Color.parseColor("#AAAAAA"))
            } else {
                tvProgram.text = itemView.context.getString(R.string.no_program)
                tvProgram.setTextColor(Color.parseColor("#666666"))
            }
            tvProgram.visibility = View.VISIBLE

            // Glide decodes the logo at 150x150 and shows the launcher foreground if loading
            // fails.
            if (!channel.streamIcon.isNullOrEmpty()) {
                Glide.with(itemView.context)
                    .load(channel.streamIcon)
                    .override(150, 150)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.ic_launcher_foreground)
                    .into(imgLogo)
            } else {
                imgLogo.setImageResource(R.drawable.ic_launcher_foreground)
            }

            if (channel.streamId == activeStreamId) {
                tvName.setTextColor(Color.parseColor("#4CAF50"))
                tvName.setTypeface(null, Typeface.BOLD)
            } else {
                tvName.setTextColor(Color.WHITE)
                tvName.setTypeface(null, Typeface.NORMAL)
            }

            if (position == reorderPosition) {
                layoutReorder.visibility = View.VISIBLE
                itemView.scaleX = 1.05f
                itemView.scaleY = 1.05f
                itemView.setBackgroundColor(Color.parseColor("#33FFFFFF"))
            } else {
                layoutReorder.visibility = View.GONE
                itemView.scaleX = 1.0f
                itemView.scaleY = 1.0f
                itemView.setBackgroundResource(R.drawable.item_selector)
            }

            // Listeners are set again on every bind so that they capture this row's channel.
            itemView.setOnClickListener { onChannelClick(channel, adapterPosition) }
            itemView.setOnLongClickListener {
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onChannelLongClick?.invoke(channel, pos)
                }
                true
            }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // DEBOUNCE: Cancela o anterior e agenda o novo (250ms)
                    focusRunnable?.let { focusHandler.removeCallbacks(it) }
                    // The runnable reads adapterPosition when it fires 250 ms later, so a row
                    // removed in the meantime reports nothing.
                    focusRunnable = Runnable {
                        val pos = adapterPosition
                        if (pos != RecyclerView.NO_POSITION) {
                            onChannelFocus(channel, pos)
                        }
                    }
                    focusRunnable?.let { focusHandler.postDelayed(it, 250) }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        holder.bind(channels[position], position)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int, payloads: MutableList<Any>) {
        // A partial bind touches only tvProgram; everything else keeps its last full bind.
        if (payloads.contains("EPG_UPDATE")) {
            val channel = channels[position]
            val programTitle = currentPrograms[channel.streamId]
            if (!programTitle.isNullOrEmpty()) {
                holder.tvProgram.text = programTitle
                holder.tvProgram.setTextColor(Color.parseColor("#AAAAAA"))
            } else {
                holder.tvProgram.text = holder.itemView.context.getString(R.string.no_program)
                holder.tvProgram.setTextColor(Color.parseColor("#666666"))
            }
        } else {
            // The base implementation routes to the full two-argument bind.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount() = channels.size
}
