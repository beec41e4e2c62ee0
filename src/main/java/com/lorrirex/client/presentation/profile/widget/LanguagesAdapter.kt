/*
 * Shows a list of languages, each row with a flag image and a name, and tracks which rows are
 * selected. swap turns LanguageExt entries into WrapperItem rows, marks those whose id is in the
 * given list, and redraws everything. A tap flips a row's selection, and in single-select mode it
 * also clears the other selected row. getSelectedIDs reads the result back.
 */
package com.lorrirex.client.presentation.profile.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lorrirex.client.R
import com.lorrirex.client.dto.LanguageExt

import java.util.Locale

class LanguagesAdapter(
    context: Context,
    private val isMultiSelect: Boolean = false
) : RecyclerView.Adapter<LanguagesAdapter.ViewHolder>() {

    private val items: MutableList<WrapperItem> = mutableListOf()
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val isRussian: Boolean = "ru".equals(Locale.getDefault().language, true)

    /**
     * Replaces every row. A row starts selected when its id appears in selectedIDS; for example,
     * ids [1, 2, 3] with [2] select only the second row, and ids that match no row are ignored.
     */
    fun swap(items: List<LanguageExt>, selectedIDS: List<Int>) {
        this.items.clear()
        this.items.addAll(items.map { toWrapperItem(it, selectedIDS.contains(it.id)) })
        notifyDataSetChanged()
    }

    /**
     * Wraps the single id in a one-element list; an id matching no row leaves every row
     * unselected.
     */
    fun swap(items: List<LanguageExt>, selectedID: Int) {
        swap(items, listOf(selectedID))
    }

    /**
     * Ids come back in row order, not in the order they were tapped.
     */
    fun getSelectedIDs(): List<Int> {
        return items
            .filter { it.isSelected }
            .map { it.id }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val view = inflater.inflate(R.layout.new_item_language, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    /**
     * The flag URL is iconBaseUrl with ".png" appended, and position stays 0 until the row is
     * first bound.
     */
    private fun toWrapperItem(languageExt: LanguageExt, isSelected: Boolean): WrapperItem {
        return WrapperItem(
            languageExt.id,
            languageExt.getLanguage(),
            "${languageExt.iconBaseUrl}.png",
            isSelected
        )
    }

    inner class ViewHolder(itemVIew: View) : RecyclerView.ViewHolder(itemVIew), View.OnClickListener {

        private val countryFlag: ImageView = itemView.findViewById(R.id.country_flag)
        private val languageName: TextView = itemView.findViewById(R.id.language_name)
        private val border: View = itemView.findViewById(R.id.border)

        init {
            itemVIew.setOnClickListener(this)
        }

        /**
         * Storing the item as the view tag and recording its position here is what lets onClick
         * find the item and the adapter index it must refresh.
         */
        fun bind(item: WrapperItem, position: Int) {
            itemView.tag = item
            item.position = position
            languageName.text = item.name
            languageName.isSelected = item.isSelected
            itemView.isSelected = item.isSelected
            // The border is hidden for selected rows and shown for unselected ones.
            border.visibility = if (item.isSelected) View.INVISIBLE else View.VISIBLE
            Glide.with(itemView).load(item.flagUrl).into(countryFlag)
        }

        /**
         * The tag holds the same WrapperItem object kept in items, so toggling it here changes the
         * adapter's state directly.
         */
        override fun onClick(v: View) {
            val item = v.tag as WrapperItem
            item.isSelected = !item.isSelected

            // In single-select mode, selecting a row deselects the first other selected row and
            // refreshes it at the position recorded by its last bind. Deselecting a row, or
            // multi-select mode, only toggles the tapped row.
            if (!isMultiSelect && item.isSelected) {
                val previous = items.firstOrNull { it.isSelected && it.id != item.id }
                if (previous != null) {
                    previous.isSelected = false
                    notifyItemChanged(previous.position)
                }
            }

            // Rebinds the tapped row so its text, background and border show the new state.
            notifyItemChanged(item.position)
        }

    }

    /**
     * isSelected and position are mutable because the view holder changes them in place.
     */
    data class WrapperItem(
        val id: Int,
        val name: String,
        val flagUrl: String,
        var isSelected: Boolean,
        var position: Int = 0
    )
}
