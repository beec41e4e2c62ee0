/*
 * Lets the user choose a day in the coming week and a 24-hour time, then returns that moment to
 * the caller in whole seconds. initDatePicker sets selectedDate to now, the calendar listener
 * replaces it when a day is tapped, and the confirm handler writes the picker's hour and minute
 * into it before finishing with RESULT_OK.
 */
package com.lorrirex.client.activities.date

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lorrirex.client.R
import com.lorrirex.client.utils.FirebaseAnaliticsUtils

import devs.mulham.horizontalcalendar.HorizontalCalendar
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener

import kotlinx.android.synthetic.main.activity_select_date.*

import java.util.Calendar

class SelectDateActivity : AppCompatActivity() {

    private lateinit var selectedDate: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_date)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        initDatePicker()

        confirmButton.setOnClickListener {

            FirebaseAnaliticsUtils.logFirebaseEvent(this, FirebaseAnaliticsUtils.EVENT_FIND_EXCURSION)

            // Update the calendar
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before API 23 the picker's time is read through currentHour and currentMinute;
                // from API 23 on, hour and minute are read instead. Only the hour and minute
                // change here, while the day comes from the calendar selection.
                selectedDate.set(Calendar.HOUR_OF_DAY, timePicker.currentHour)
                selectedDate.set(Calendar.MINUTE, timePicker.currentMinute)
            } else {
                selectedDate.set(Calendar.HOUR_OF_DAY, timePicker.hour)
                selectedDate.set(Calendar.MINUTE, timePicker.minute)
            }

            val intent = Intent()
            // Integer division drops the milliseconds, so 1,700,000,123,456 ms becomes
            // 1,700,000,123 s; FindGuideDetailsActivity multiplies by 1000 again.
            intent.putExtra(getString(R.string.extra_key_date), selectedDate.timeInMillis / 1000)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun initDatePicker() {
        val minDate = Calendar.getInstance()
        val maxDate = Calendar.getInstance()
        // The selectable range runs from today to the same day one week later.
        maxDate.add(Calendar.WEEK_OF_YEAR, 1)
        val horizontalCalendar = HorizontalCalendar.Builder(this, R.id.calendarView)
                .range(minDate, maxDate)
                .datesNumberOnScreen(5)
                .build()

        // Default to calendar at current time
        selectedDate = Calendar.getInstance()

        timePicker.setIs24HourView(true)


        horizontalCalendar.calendarListener = object : HorizontalCalendarListener() {
            override fun onDateSelected(date: Calendar, position: Int) {
                selectedDate = date
            }
        }
    }
}
