/*
 * Shows a list of LanguageExt items in a RecyclerView and reports the picked item, or null when
 * Cancel is pressed, through one callback supplied by setCallback. The list can be assigned before
 * or after the view exists. Assigning it pushes the items into the adapter at once, and
 * onActivityCreated replays the push once the adapter is built. The callback is lateinit, so
 * setCallback must run before any tap or Cancel press, or the tap throws.
 */
package com.lorrirex.client.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrirex.client.R
import com.lorrirex.client.adapters.LanguageRecyclerViewAdapter
import com.lorrirex.client.dto.LanguageExt

class LanguagePickerFragment : Fragment() {

    /**
     * Stays null until onActivityCreated builds it, so every earlier use goes through safe calls.
     */
    private var adapter: LanguageRecyclerViewAdapter? = null

    private lateinit var callback: (LanguageExt?) -> Unit

    /**
     * Assigning this while the adapter is still null stores the list only, and onActivityCreated
     * shows it later.
     */
    var languageExts: List<LanguageExt>? = null
        set(value) {
            field = value
            showLanguages()
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_language_picker, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initRecyclerViewAdapter()
        // Covers a list that was assigned before the view and adapter existed.
        showLanguages()
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            callback.invoke(null)
        }
        requireView().findViewById<TextView>(R.id.titleTextView).text = getText(R.string.chose_guide_language)

    }

    fun setCallback(callback: (LanguageExt?) -> Unit) {
        this.callback = callback
    }

    private fun initRecyclerViewAdapter() {
        requireView().findViewById<RecyclerView>(R.id.languageRecyclerView).layoutManager = LinearLayoutManager(activity)
        adapter =
            LanguageRecyclerViewAdapter(
                ArrayList(),
                ContextCompat.getColor(requireContext(), R.color.colorPrimary)
            )
        // The lambda reads the fragment's callback when an item is tapped, not when the adapter is
        // built, so setCallback may also be called after this point.
        adapter!!.callback = {
            callback(it)
        }
        requireView().findViewById<RecyclerView>(R.id.languageRecyclerView).adapter = adapter
    }

    private fun showLanguages() {
        // A null list leaves whatever the adapter already shows.
        if (languageExts != null) {
            // Clearing and then adding replaces the adapter's contents in place, and
            // notifyDataSetChanged redraws every row.
            adapter?.items?.clear()
            adapter?.items?.addAll(languageExts!!)
            adapter?.notifyDataSetChanged()
        }
    }
}
