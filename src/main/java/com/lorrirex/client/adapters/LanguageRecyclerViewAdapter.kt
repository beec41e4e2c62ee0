/*
 * Shows a list of languages in a RecyclerView, each row with a name and a flag loaded by Glide
 * from iconBaseUrl plus ".png". One row is highlighted at a time. Tapping a row moves the
 * highlight there, sends its LanguageExt to the callback and redraws every row.
 */
package com.lorrirex.client.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lorrirex.client.R
import com.lorrirex.client.dto.LanguageExt

class LanguageRecyclerViewAdapter(
    val items: ArrayList<LanguageExt>,
    private val selectedItemColor: Int
) : RecyclerView.Adapter<LanguageRecyclerViewAdapter.ViewHolder>() {

    internal var callback: ((LanguageExt) -> Unit)? = null
    /**
     * Index of the highlighted row. It starts at 0, so the first item is highlighted before any
     * tap.
     */
    private var selectedItemPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_language, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val languageExt = items[position]

        // The chosen row gets selectedItemColor, white text and a hidden divider. Every other row
        // is reset to white with black text, because recycled holders keep their earlier styling.
        if (position == selectedItemPosition) {
            holder.itemView.setBackgroundColor(selectedItemColor)
            holder.languageNameTextView.setTextColor(Color.WHITE)
            holder.hr.visibility = View.INVISIBLE
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE)
            holder.languageNameTextView.setTextColor(Color.BLACK)
            holder.hr.visibility = View.VISIBLE
        }

        holder.languageNameTextView.text = languageExt.getLanguage()
        Glide.with(holder.itemView)
                .load(languageExt.iconBaseUrl + ".png")
                .into(holder.countryFlagImageView)

        holder.itemView.setOnClickListener {
            // Reads the holder's position at tap time. notifyDataSetChanged then rebinds all rows,
            // which clears the old highlight.
            selectedItemPosition = holder.adapterPosition
            callback?.invoke(languageExt)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val languageNameTextView: TextView = view.findViewById(R.id.languageNameTextView)
        val countryFlagImageView: ImageView = view.findViewById(R.id.countryFlagImageView)
        val hr: View = view.findViewById(R.id.hr)
    }
}
