/*
 * Collects up to three optional search filters (a date and time, a duration in minutes and a start
 * location) and returns them to the calling activity. SelectDateActivity and the place picker
 * deliver their values through onActivityResult, and SelectDurationDialogFragment calls
 * showDuration directly. Each show method stores its value, displays it, swaps the row's next
 * arrow for a cancel button and reveals the clear-filters menu item. The cancel buttons and
 * clearFilters undo this, hiding the menu item once all three values are null, and
 * setResultAndFinish sends whatever is set, nulls included.
 */
package com.lorrirex.client.activities.findguide

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.location.places.ui.PlacePicker
import com.lorrirex.client.R
import com.lorrirex.client.activities.date.SelectDateActivity
import com.lorrirex.client.dto.findguide.Place
import com.lorrirex.client.fragments.SelectDurationDialogFragment
import com.lorrirex.client.utils.DateTimeUtils

import kotlinx.android.synthetic.main.activity_find_guide_details.*

class FindGuideDetailsActivity : AppCompatActivity() {

    // Each of the three filter fields is null while that filter is unset, and
    // hideOptionsMenuIfNecessary relies on this.
    private var startLocation: Place? = null
    private var durationInMinutes: Int? = null
    // Milliseconds since the epoch, converted from the seconds SelectDateActivity returns.
    private var dateInMillis: Long? = null

    // Kept so showOptionsMenu can toggle its first item; it stays null until onCreateOptionsMenu
    // runs.
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra(getString(R.string.extra_key_ask_date_right_away), false)) {
            // The date screen is started before setContentView, and its result arrives through
            // onActivityResult after this activity's views exist.
            showSelectDateScreen()
        }
        setContentView(R.layout.activity_find_guide_details)



        // Set only when started through the getStartIntent overload that takes a Place; otherwise
        // this is null and showStartLocation does nothing.
        startLocation = intent.getSerializableExtra(getString(R.string.extra_key_place)) as Place?

        showStartLocation()


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)

        costGroup.visibility = View.INVISIBLE

        initOnClickListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.menu_find_guide_details, menu)
        // The menu field is null until this point, so any earlier showOptionsMenu call had no
        // effect. The delete-filters item starts hidden unless a filter is already set.
        hideOptionsMenuIfNecessary()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_delete_filters) {
            attemptClearFilters()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers leave the current filters unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            SELECT_DATE_REQUEST_CODE -> {
                // SelectDateActivity returns seconds, so multiplying by 1000 restores
                // milliseconds, e.g. 1,700,000,123 becomes 1,700,000,123,000.
                showDate(data!!.getLongExtra(getString(R.string.extra_key_date), -1) * 1000)
            }
            SELECT_PLACE_REQUEST_CODE -> {
                val place = PlacePicker.getPlace(data, this)
                // Copies the picked place's name and coordinates into the app's Place type, the
                // same type received through the place extra and returned in the result.
                startLocation = Place(place.name.toString(), place.latLng.latitude, place.latLng.longitude)
                showStartLocation()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun setResultAndFinish() {
        // Return the results
        val intent = Intent()
        // The result can carry null for any filter the user left unset.
        intent.putExtra(getString(R.string.extra_key_date_in_millis), dateInMillis)
        intent.putExtra(getString(R.string.extra_key_duration_in_minutes), durationInMinutes)
        intent.putExtra(getString(R.string.extra_key_start_location), startLocation)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun initOnClickListeners() {
        findExcursionButton.setOnClickListener {

            setResultAndFinish()
        }

        dateTimeContainer.setOnClickListener { showSelectDateScreen() }
        // Tapping a row's arrow behaves exactly like tapping the row itself.
        dateTimeNextImage.setOnClickListener { dateTimeContainer.performClick() }

        durationContainer.setOnClickListener { showSelectDurationDialog() }
        durationNextImage.setOnClickListener { durationContainer.performClick() }

        startLocationContainer.setOnClickListener { showSelectLocationScreen() }
        startLocationNextImage.setOnClickListener { startLocationContainer.performClick() }

        // Each cancel button clears only its own filter, and the clear-filters item is not hidden
        // while either of the other two is still set.
        dateTimeCancel.setOnClickListener {
            dateTimeNextImage.visibility = View.VISIBLE
            dateTimeCancel.visibility = View.INVISIBLE
            dateTimeCurrentValue.text = ""
            dateInMillis = null

            hideOptionsMenuIfNecessary()
        }
        durationCancel.setOnClickListener {
            durationNextImage.visibility = View.VISIBLE
            durationCancel.visibility = View.INVISIBLE
            durationCurrentValue.text = ""
            durationInMinutes = null

            hideOptionsMenuIfNecessary()
        }
        startLocationCancel.setOnClickListener {
            startLocationNextImage.visibility = View.VISIBLE
            startLocationCancel.visibility = View.INVISIBLE
            startLocationCurrentValue.text = ""
            startLocation = null

            hideOptionsMenuIfNecessary()
        }
    }

    private fun showSelectDateScreen() {
        // Launch the SelectDateActivity
        val selectDateIntent = Intent(this, SelectDateActivity::class.java)
        startActivityForResult(selectDateIntent, SELECT_DATE_REQUEST_CODE)
    }


    private fun showSelectDurationDialog() {
        // Launch the SelectDurationDialog
        val selectDurationDialog = SelectDurationDialogFragment()
        // The dialog reports the chosen minutes by calling showDuration on this activity.
        selectDurationDialog.onDurationSelected = this::showDuration
        selectDurationDialog.show(supportFragmentManager, "SelectDurationDialogFragment")
    }

    private fun showSelectLocationScreen() {
        // Launch the place picker
        val builder = PlacePicker.IntentBuilder()
        startActivityForResult(builder.build(this), SELECT_PLACE_REQUEST_CODE)
    }

    fun showDuration(durationInMinutes: Int) {
        this.durationInMinutes = durationInMinutes
        // For example, 90 is shown as 90 followed by a space and the localized minutes string.
        durationCurrentValue.text = "$durationInMinutes ${getString(R.string.minutes)}"
        durationNextImage.visibility = View.INVISIBLE
        durationCancel.visibility = View.VISIBLE

        showOptionsMenu(true)
    }

    private fun showStartLocation() {
        if (startLocation != null) {
            val startTextView = findViewById<TextView>(R.id.startLocationCurrentValue)
            // Guarded by the null check above; meetingPlace is the text shown for the location.
            startTextView.text = startLocation!!.meetingPlace
            startLocationNextImage.visibility = View.INVISIBLE
            startLocationCancel.visibility = View.VISIBLE

            showOptionsMenu(true)
        }
    }

    private fun showDate(dateInMillis: Long) {
        this.dateInMillis = dateInMillis
        dateTimeCurrentValue.text = DateTimeUtils.millisecondsToDateTimeV2(dateInMillis)
        dateTimeNextImage.visibility = View.INVISIBLE
        dateTimeCancel.visibility = View.VISIBLE

        showOptionsMenu(true)
    }

    private fun hideOptionsMenuIfNecessary() {
        // The menu item is hidden only when all three filter values are null.
        if (dateInMillis == null && durationInMinutes == null && startLocation == null) {
            showOptionsMenu(false)
        }
    }

    private fun showOptionsMenu(show: Boolean) {
        // The null-aware calls make this do nothing until the menu has been inflated.
        menu?.getItem(0)?.isVisible = show
    }

    private fun attemptClearFilters() {
        // Filters are cleared only after the user confirms, and the negative button just closes
        // the dialog.
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.message_clear_all_filters))
                .setPositiveButton(R.string.clear) { dialog, _ ->
                    clearFilters()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
    }

    // Resets all three filters and their rows at once, then hides the clear-filters item without
    // checking, since nothing remains set.
    private fun clearFilters() {
        dateInMillis = null
        startLocation = null
        durationInMinutes = null

        dateTimeNextImage.visibility = View.VISIBLE
        startLocationNextImage.visibility = View.VISIBLE
        durationNextImage.visibility = View.VISIBLE

        dateTimeCancel.visibility = View.INVISIBLE
        startLocationCancel.visibility = View.INVISIBLE
        durationCancel.visibility = View.INVISIBLE

        dateTimeCurrentValue.text = ""
        startLocationCurrentValue.text = ""
        durationCurrentValue.text = ""

        showOptionsMenu(false)
    }

    companion object {

        /**
         * Request codes that tell the date and place results apart in onActivityResult.
         */
        const val SELECT_DATE_REQUEST_CODE = 1
        const val SELECT_PLACE_REQUEST_CODE = 2

        /**
         * Starts the screen with no preset filters, optionally opening the date picker
         * immediately.
         */
        fun getStartIntent(context: Context, askDateRightAway: Boolean): Intent {
            val intent = Intent(context, FindGuideDetailsActivity::class.java)
            intent.putExtra(context.getString(R.string.extra_key_ask_date_right_away), askDateRightAway)
            return intent
        }

        /**
         * Starts the screen with the start location already filled in from the given place.
         */
        fun getStartIntent(context: Context, place: Place): Intent {
            val intent = Intent(context, FindGuideDetailsActivity::class.java)
            intent.putExtra(context.getString(R.string.extra_key_place), place)
            return intent
        }
    }
}
