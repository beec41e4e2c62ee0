/*
 * Shows a bottom sheet with an hour picker and a five-minute-step picker, and passes the total
 * duration in minutes to onDurationSelected when Done is pressed. The hour picker runs from 1 to
 * 24 and the minute picker from index 0 to 11. For example, hour 2 with minute index 3 (shown as
 * "15") gives 2 * 60 + 3 * 5 = 135. Results range from 60 to 24 * 60 + 55 = 1495.
 */
package com.lorrirex.client.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.NumberPicker
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorrirex.client.R

class SelectDurationDialogFragment() : BottomSheetDialogFragment() {

    /**
     * When no listener is set, Done still closes the sheet without reporting a value.
     */
    var onDurationSelected: ((duration: Int) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_select_duration, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener { dismiss() }
        requireView().findViewById<Button>(R.id.doneButton).setOnClickListener {
            // Duration in minutes; each minute picker index stands for 5 minutes
            onDurationSelected?.invoke(
                requireView().findViewById<NumberPicker>(R.id.hourPicker).value * 60 +
                        requireView().findViewById<NumberPicker>(R.id.minutePicker).value * 5
            )
            dismiss()
        }
        initPickers()
    }

    /**
     * The pickers are configured after the listeners are attached. This order is harmless because
     * the Done listener reads the values only on click.
     */
    private fun initPickers() {
        with(requireView()) {
            findViewById<NumberPicker>(R.id.hourPicker).apply {
                minValue = 1
                maxValue = 24
            }
            findViewById<NumberPicker>(R.id.minutePicker).apply {
                minValue = 0
                maxValue = 11
                // The twelve labels match indices 0..11, so maxValue - minValue + 1 equals the
                // array size. The value read back is the index, not the label.
                displayedValues = listOf(0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55).map { it.toString() }.toTypedArray()
            }
        }
    }

    inline fun <reified T> toArray(list: List<*>): Array<T?> {
        @Suppress("UNCHECKED_CAST")
        return (list as List<T?>).toTypedArray()
    }
}
