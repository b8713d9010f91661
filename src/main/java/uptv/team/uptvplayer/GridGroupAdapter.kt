/*
 * Binds an editable list of XtreamCategory groups to grid cells, each showing a localized name and
 * an optional count, and lets the host reorder the list in place. The host drives three pieces of
 * state: activeCategoryId through setActiveGroup, reorderPosition through setReorderMode and
 * moveItem, and the groups list, which updateList replaces and getCurrentGroups reads back.
 * onBindViewHolder paints a cell's resting style from that state, and each ViewHolder's focus
 * listener repaints it as focus comes and goes. Both apply the same priority: reorder styling
 * first, then active, then plain.
 */
package uptv.team.uptvplayer

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uptv.team.uptvplayer.data.XtreamCategory

class GridGroupAdapter(
    initialGroups: List<XtreamCategory>,
    var counts: Map<String, Int>,
    private val onClick: (XtreamCategory) -> Unit,
    private val onLongClick: (XtreamCategory) -> Unit = {}
) : RecyclerView.Adapter<GridGroupAdapter.ViewHolder>() {

    // A separate mutable copy, so moveItem can reorder without touching the caller's list.
    private var groups = initialGroups.toMutableList()
    // Compared against each categoryId to choose the active styling.
    private var activeCategoryId: String = ""
    // -1 means no cell is in reorder mode. Otherwise it is the adapter position whose cell gets
    // the bg_red_border background.
    private var reorderPosition: Int = -1

    // Maps trimmed category names from the server to localized string resources. Names not listed
    // are shown as received.
    private val groupTranslations = mapOf(
        "ქართული HD" to R.string.group_georgian_hd,
        "ქართული გახმოვანება" to R.string.group_georgian_dub,
        "რუსული" to R.string.group_russian,
        "კინო" to R.string.group_films,
        "კინო დარბაზები" to R.string.group_cinema,
        "სპორტი" to R.string.group_sports,
        "შემეცნებითი" to R.string.group_education,
        "ბუნება" to R.string.group_nature,
        "მუსიკა" to R.string.group_music,
        "საბავშვო" to R.string.group_kids,
        "საინფორმაციო" to R.string.group_news,
        "4K ულტრა ხარისხი" to R.string.group_4k,
        "HDR ხარისხი" to R.string.group_hdr,
        "სხვადასხვა" to R.string.group_other
    )

    // Rebinds every row because the previously active row's position is not tracked.
    fun setActiveGroup(categoryId: String) {
        activeCategoryId = categoryId
        notifyDataSetChanged()
    }

    // Rebinds only the old and new reorder cells so each switches styling. Passing -1 leaves
    // reorder mode.
    fun setReorderMode(position: Int) {
        val oldPos = reorderPosition
        reorderPosition = position
        if (oldPos != -1) notifyItemChanged(oldPos)
        if (reorderPosition != -1) notifyItemChanged(reorderPosition)
    }

    // Out-of-range indices are ignored. Otherwise reorderPosition follows the moved item. For
    // example, moving 2 to 5 removes index 2, shifts the old items 3..5 up by one, inserts the
    // item at 5 and sets reorderPosition to 5.
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition >= 0 && toPosition >= 0 && fromPosition < groups.size && toPosition < groups.size) {
            val item = groups.removeAt(fromPosition)
            groups.add(toPosition, item)
            reorderPosition = toPosition
            notifyItemMoved(fromPosition, toPosition)
        }
    }

    // Returns a snapshot, so later moves do not change what the caller holds.
    fun getCurrentGroups(): List<XtreamCategory> = groups.toList()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvGridGroupName)
        val tvCount: TextView = view.findViewById(R.id.tvGridGroupCount)

        init {
            view.setOnClickListener {
                // The position is read at click time rather than captured at bind, so a moved item
                // reports its current index. NO_POSITION, which occurs during layout changes, is
                // skipped.
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onClick(groups[pos])
                }
            }
            view.setOnLongClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onLongClick(groups[pos])
                }
                // Returning true consumes the long press so no ordinary click follows it.
                true
            }
            view.setOnFocusChangeListener { v, hasFocus ->
                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
                val group = groups[pos]
                // A focused cell is scaled up and gets the reorder or focus background, and its
                // name turns white bold in either case.
                if (hasFocus) {
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    if (pos == reorderPosition) {
                        v.setBackgroundResource(R.drawable.bg_red_border)
                    } else {
                        v.setBackgroundResource(R.drawable.selector_item_focus)
                    }
                tvName.setTextColor(Color.WHITE)
                tvName.setTypeface(null, Typeface.BOLD)
                } else {
                    // On focus loss the cell returns to its resting style, using the same reorder,
                    // active, plain priority as onBindViewHolder.
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    if (pos == reorderPosition) {
                        v.setBackgroundResource(R.drawable.bg_red_border)
                        tvName.setTextColor(Color.WHITE)
                    } else if (group.categoryId == activeCategoryId) {
                        v.setBackgroundResource(R.drawable.bg_menu_item_selector)
                        tvName.setTextColor(Color.parseColor("#2979FF"))
                        tvName.setTypeface(null, Typeface.BOLD)
                    } else {
                        v.setBackgroundResource(R.drawable.bg_grid_cell)
                        tvName.setTextColor(Color.parseColor("#AAAAAA"))
                        tvName.setTypeface(null, Typeface.NORMAL)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_grid_group, parent, false))
    }

    override fun getItemCount() = groups.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val group = groups[position]
        // Trimming lets names with stray whitespace still match the translation map. A null name
        // finds no entry and falls through to the else branch.
        val cleanName = group.categoryName?.trim()
        val resId = groupTranslations[cleanName]

        // The favourites and recent special ids take priority over any translation.
        val name = when {
            group.categoryId == "favorites_special_id" -> holder.itemView.context.getString(R.string.cat_favorites)
            group.categoryId == "recent_special_id" -> holder.itemView.context.getString(R.string.cat_recent)
            resId != null -> holder.itemView.context.getString(resId)
            else -> group.categoryName
        }
        holder.tvName.text = name

        // The recent pseudo-group never shows a count. Other groups show the badge only when the
        // count is above zero, so a count of 0 or a missing key hides it.
        if (group.categoryId == "recent_special_id") {
            holder.tvCount.visibility = View.GONE
        } else {
            val count = counts[group.categoryId] ?: 0
            if (count > 0) {
                holder.tvCount.text = count.toString()
                holder.tvCount.visibility = View.VISIBLE
            } else {
                holder.tvCount.visibility = View.GONE
            }
        }

        // Initial state
        if (position == reorderPosition && !holder.itemView.hasFocus()) {
            // Styling is applied only while the cell lacks focus, so a focused cell keeps what the
            // focus listener painted. Recycled views need this step because they may still carry
            // the previous item's colours.
            holder.itemView.setBackgroundResource(R.drawable.bg_red_border)
            holder.tvName.setTextColor(Color.WHITE)
            holder.tvName.setTypeface(null, Typeface.BOLD)
        } else if (group.categoryId == activeCategoryId && !holder.itemView.hasFocus()) {
            holder.itemView.setBackgroundResource(R.drawable.bg_menu_item_selector)
            holder.tvName.setTextColor(Color.parseColor("#2979FF"))
            holder.tvName.setTypeface(null, Typeface.BOLD)
        } else if (!holder.itemView.hasFocus()) {
            holder.itemView.setBackgroundResource(R.drawable.bg_grid_cell)
            holder.tvName.setTextColor(Color.parseColor("#AAAAAA"))
            holder.tvName.setTypeface(null, Typeface.NORMAL)
        }
    }

    // Replaces the list wholesale and rebinds everything. reorderPosition and activeCategoryId
    // keep their current values.
    fun updateList(newGroups: List<XtreamCategory>) {
        groups = newGroups.toMutableList()
        notifyDataSetChanged()
    }
}
