/*
 * Binds a fixed list of XtreamCategory groups to rows, each showing a localized name and an
 * optional channel count, and reports clicks through onGroupClick. The list cannot be reordered or
 * replaced. The only changeable state is activeCategoryId, set through setActiveGroup, and the
 * channelCounts map. Both bind and the focus listener go through updateAppearance, which ranks
 * focus above active above plain, so a row's look depends only on those two flags.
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

class GroupAdapter(
    private val categories: List<XtreamCategory>,
    var channelCounts: Map<String, Int>,
    private val onGroupClick: (XtreamCategory) -> Unit
) : RecyclerView.Adapter<GroupAdapter.GroupViewHolder>() {

    /**
     * Compared against each row's categoryId to choose the active styling.
     */
    private var activeCategoryId: String = ""

    // Mapping Georgian strings to translation resource IDs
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

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvGroupName)
        val tvCount: TextView = itemView.findViewById(R.id.tvChannelCount)

        init {
            // Set in code so rows accept focus and clicks regardless of the inflated layout's
            // attributes.
            itemView.isFocusable = true
            itemView.isClickable = true
            itemView.setOnClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onGroupClick(categories[pos])
                }
            }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    val cat = categories[pos]
                    updateAppearance(hasFocus, cat.categoryId == activeCategoryId)
                    // Selection follows focus, and TextView needs the selected state for marquee
                    // scrolling when the layout enables it.
                    tvName.isSelected = hasFocus
                }
            }
        }

        fun bind(category: XtreamCategory) {
            // Trimming lets names with stray whitespace still match the map. A null name falls
            // through to the else branch.
            val cleanName = category.categoryName?.trim()
            val resId = groupTranslations[cleanName]

            val name = when {
                // The favourites and recent special ids win over any translation.
                category.categoryId == "favorites_special_id" -> itemView.context.getString(R.string.cat_favorites)
                category.categoryId == "recent_special_id" -> itemView.context.getString(R.string.cat_recent)
                resId != null -> itemView.context.getString(resId)
                else -> category.categoryName
            }
            tvName.text = name

            // The recent pseudo-group never shows a count. Others hide the count when it is zero
            // or missing.
            if (category.categoryId == "recent_special_id") {
                tvCount.visibility = View.GONE
            } else {
                val count = channelCounts[category.categoryId] ?: 0
                if (count > 0) {
                    tvCount.text = count.toString()
                    tvCount.visibility = View.VISIBLE
                } else {
                    tvCount.visibility = View.GONE
                }
            }

            // Reads the live focus state so a row that is focused while being rebound keeps the
            // focused style.
            updateAppearance(itemView.hasFocus(), category.categoryId == activeCategoryId)
        }

        // Priority is focus, then active, then plain. Every branch sets the background, both text
        // colours and the typeface, so a recycled row carries nothing over from its earlier style.
        private fun updateAppearance(isFocused: Boolean, isActive: Boolean) {
            if (isFocused) {
                itemView.setBackgroundResource(R.drawable.item_selector)
                tvName.setTextColor(Color.WHITE)
                tvCount.setTextColor(Color.WHITE)
                tvName.setTypeface(null, Typeface.BOLD)
            } else if (isActive) {
                itemView.setBackgroundResource(R.drawable.bg_menu_item_selector)
                tvName.setTextColor(Color.parseColor("#2979FF"))
                tvCount.setTextColor(Color.parseColor("#82B1FF"))
                tvName.setTypeface(null, Typeface.BOLD)
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT)
                tvName.setTextColor(Color.parseColor("#AAAAAA"))
                tvCount.setTextColor(Color.parseColor("#666666"))
                tvName.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    /**
     * Rebinds every row because the previously active row's position is not tracked.
     */
    fun setActiveGroup(categoryId: String) {
        activeCategoryId = categoryId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        // Binding is delegated to the holder, which also reads activeCategoryId and channelCounts
        // at this moment.
        holder.bind(categories[position])
    }

    override fun getItemCount(): Int = categories.size
}
