/*
 * Shows a bottom sheet with a location name and a location text, which are read from the fragment
 * arguments written by newInstance. Next runs the optional onNextClick action and then dismisses
 * the sheet. The close icon only dismisses it. The action is held in a plain property rather than
 * in the arguments, so a fragment that the system recreates from saved state has no action, and
 * Next then only dismisses.
 */
package com.lorrirex.client.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorrirex.client.R

class StartLocationDialogFragment() : BottomSheetDialogFragment() {

    var onNextClick: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_start_location, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments, so instances are
        // expected to come from newInstance.
        val locationName = requireArguments().getString(LOCATION_NAME_KEY)
        val location = requireArguments().getString(LOCATION_KEY)

        // A null name sets the TextView to empty text.
        requireView().findViewById<TextView>(R.id.locationNameTextView).text = locationName
        // When the location is missing, the TextView keeps the text from the layout.
        if (location != null)
            requireView().findViewById<TextView>(R.id.locationTextView).text = location

        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener { dismiss() }
        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener {
            onNextClick?.invoke()
            dismiss()
        }
    }

    companion object {
        const val LOCATION_NAME_KEY =
            "LOCATION_NAME_KEY"
        const val LOCATION_KEY =
            "LOCATION_KEY"

        /**
         * The location and name go into the Bundle so they survive recreation. The click action is
         * set directly on the instance.
         */
        fun newInstance(location: String, locationName: String?, onNextClick: (() -> Unit)? = null): StartLocationDialogFragment {
            val args = Bundle()
            args.putString(LOCATION_NAME_KEY, locationName)
            args.putString(LOCATION_KEY, location)
            return StartLocationDialogFragment().apply {
                arguments = args
                this.onNextClick = onNextClick
            }
        }
    }
}
