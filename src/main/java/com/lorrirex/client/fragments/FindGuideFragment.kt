/*
 * Shows a map of guide locations and lets the user order a guide either now or for a chosen time
 * and meeting place. onActivityCreated wires the buttons, loads the language list and asks for the
 * map. onMapReady then loads the guide markers and starts location tracking. The find button, the
 * calendar button and marker taps all end in startLatLong, directly or through
 * FindGuideDetailsActivity and onActivityResult; it posts the order and keeps the returned id for
 * cancelGuideOrder. Every RX subscription goes into compositeDisposable, which is created in
 * onCreateView and disposed in onDestroyView.
 */
package com.lorrirex.client.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.lorrirex.client.R
import com.lorrirex.client.activities.findguide.FindGuideDetailsActivity
import com.lorrirex.client.dto.LanguageExt
import com.lorrirex.client.dto.findguide.FreeExcursionRequest
import com.lorrirex.client.dto.findguide.GuideLocation
import com.lorrirex.client.dto.findguide.Place
import com.lorrirex.client.rest.ApiClient
import com.lorrirex.client.utils.Alert
import com.lorrirex.client.utils.FirebaseAnaliticsUtils
import com.lorrirex.client.utils.SP
import com.lorrirex.guide.rest.errorhandling.CheckResponseTransformer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

class FindGuideFragment : BaseMapFragment() {

    companion object {
        /**
         * Request code for FindGuideDetailsActivity; onActivityResult reacts only to this code
         * combined with RESULT_OK.
         */
        const val FILL_EXCURSION_DETAILS = 1
    }

    /**
     * Taken as the first item of the options menu in onCreateOptionsMenu; it stays null until the
     * menu is built, so updateGuideLanguageMenuItem checks it first.
     */
    private var guideLanguageMenuItem: MenuItem? = null
    /**
     * Stays null until the language list loads, and until then onOptionsItemSelected ignores the
     * language menu items.
     */
    private var languagePickerFragment: LanguagePickerFragment? = null
    /**
     * Must exist before onActivityCreated adds subscriptions, which is why it is created in
     * onCreateView rather than later.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Holds the id returned by orderGuide and is null until an order succeeds; cancelGuideOrder
     * reports an error while it is null.
     */
    private var requestedOrderId: Int? = null
    /**
     * Holds the language picked most recently in the picker callback.
     */
    private var languageExt: LanguageExt? = null

    /**
     * Gives the base class this screen's menu resource.
     */
    override val menu: Int
        get() = R.menu.menu_find_guide

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Created before the view is inflated, so every subscription made for this view belongs to
        // this instance.
        compositeDisposable = CompositeDisposable()

        return inflater.inflate(R.layout.fragment_find_guide, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Orders a guide immediately: current time, no duration and no meeting place, so the
        // request falls back to the user's own coordinates.
        requireView().findViewById<ImageButton>(R.id.findGuideButton).setOnClickListener {
            FirebaseAnaliticsUtils.logFirebaseEvent(requireContext(), FirebaseAnaliticsUtils.EVENT_FIND_NEAREST_GUIDE)
            if (checkNotEmptyTokenExists()) {
                // Converts milliseconds to whole seconds, the unit startLatLong sends; for example
                // 123456789 ms becomes 123456 s.
                startLatLong(Calendar.getInstance().timeInMillis / 1000, null, null)
            } else {
                handleTokenDoesNotExistState()
            }
        }
        requireView().findViewById<Button>(R.id.cancelSearchButton).setOnClickListener { cancelGuideOrder() }
        // Opens the details screen for a scheduled order; the chosen values come back through
        // onActivityResult.
        requireView().findViewById<ImageButton>(R.id.calendarButton).setOnClickListener {
            FirebaseAnaliticsUtils.logFirebaseEvent(requireContext(), FirebaseAnaliticsUtils.EVENT_START_FIND_GUIDE_AT_TIME)
            if (checkNotEmptyTokenExists()) {
                val intent = FindGuideDetailsActivity.getStartIntent(requireContext(), true)
                startActivityForResult(intent, FILL_EXCURSION_DETAILS)
            } else {
                handleTokenDoesNotExistState()
            }
        }
        // Starts on the search layout with the progress layout hidden.
        switchVisibleLayout(false)

        setHasOptionsMenu(true)

        activity?.findViewById<Toolbar>(R.id.toolbar)?.setTitle(R.string.search)

        fillGuideLanguagePicker()

        // The map fragment must exist in the layout, because the !! throws otherwise; getMapAsync
        // later calls onMapReady on this fragment.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)

         // Rocks the progress image from 0 to 90 degrees around its centre and back, forever, at
         // 1.5 s per direction.
         val rotate: RotateAnimation = RotateAnimation(
             0F, 90F, Animation.RELATIVE_TO_SELF, 0.5f,
             Animation.RELATIVE_TO_SELF, 0.5f
         )
        rotate.run {
            duration = 1500
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
        requireView().findViewById<ImageView>(R.id.progressImageView).startAnimation(rotate);
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == FILL_EXCURSION_DETAILS && resultCode == Activity.RESULT_OK) {
            // -1 marks a missing extra; data is dereferenced with !! because a RESULT_OK reply is
            // expected to carry the extras.
            val dateTimeInMillis = data!!.getLongExtra(getString(R.string.extra_key_date_in_millis), -1)
            val durationInMinutes = data.getIntExtra(getString(R.string.extra_key_duration_in_minutes), -1)
            val startLocation = data.getSerializableExtra(getString(R.string.extra_key_start_location)) as Place?

            val date = if (dateTimeInMillis == -1L) Calendar.getInstance().timeInMillis else dateTimeInMillis
            val duration = if (durationInMinutes == -1) null else durationInMinutes
            startLatLong(date / 1000, duration, startLocation)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // compositeDisposable is recreated in onCreateView, so each view's calls end with it. A disposed CompositeDisposable
        // disposes anything added to it afterwards at once.
        compositeDisposable.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Assumes the language item is at index 0 of menu_find_guide.
        guideLanguageMenuItem = menu.getItem(0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both language menu ids toggle the same container, but only once the picker fragment has
        // been built.
        if ((item.itemId == R.id.currentGuideLanguage || item.itemId == R.id.selectGuideLanguage)
                && languagePickerFragment != null) {

            // When the container is hidden it is shown and filled with the picker through the
            // activity's fragment manager; a second tap simply hides it again.
            if (requireView().findViewById<FrameLayout>(R.id.containerSelectLanguage).visibility == View.GONE) {
                requireView().findViewById<FrameLayout>(R.id.containerSelectLanguage).visibility = View.VISIBLE

                val supportFragmentManager = activity?.supportFragmentManager
                supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.containerSelectLanguage, languagePickerFragment!!)
                        ?.commit()
            } else {
                requireView().findViewById<FrameLayout>(R.id.containerSelectLanguage).visibility = View.GONE
            }
        }

        // Always passes the item on to super, even after handling it here.
        return super.onOptionsItemSelected(item)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // Guide markers are requested only once the map is ready, since drawing them needs the
        // map.
        getGuideLocations()

        startLocationTrack()
        showMeOnMap()
    }

    /**
     * On each position update the base class handles the coordinates first, and then the user's
     * marker is refreshed.
     */
    override fun handleLatLong(latitude: Double, longitude: Double) {
        super.handleLatLong(latitude, longitude)

        showMeOnMap()
    }

    /**
     * Cancelling needs both a token and a stored order id. Success returns to the search layout. A
     * missing id goes to handleErrorState with an IllegalStateException, which shows the toast and
     * resets the layout. Server errors pass through CheckResponseTransformer into the same
     * handler.
     */
    private fun cancelGuideOrder() {
        val token = SP.getAccessToken(context)
        if (token != null && token.isNotEmpty()) {
            if (requestedOrderId != null) {
                val disposable = ApiClient.getApiService()!!.cancelGuideOrder(token, requestedOrderId!!)
                        .compose(CheckResponseTransformer())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ switchVisibleLayout(false) }, { throwable -> handleErrorState(throwable) })
                compositeDisposable.add(disposable)
            } else {
                handleErrorState(IllegalStateException())
            }
        } else {
            handleTokenDoesNotExistState()
        }
    }

    /**
     * date is in epoch seconds. Meeting-place fields come from startLocation and are all null when
     * it is absent; the user's position comes from the inherited latitude and longitude.
     */
    private fun startLatLong(date: Long, duration: Int?, startLocation: Place?) {
        val token = SP.getAccessToken(context)
        if (token != null && token.isNotEmpty()) {
            switchVisibleLayout(true)
            // Cancel stays unclickable until the server returns an order id, so a tap cannot reach
            // cancelGuideOrder before requestedOrderId is set.
            requireView().findViewById<Button>(R.id.cancelSearchButton).isClickable = false

            val request = FreeExcursionRequest(date, this.latitude, this.longitude,
                    startLocation?.meetingPlace, startLocation?.meetingPlaceLatitude, startLocation?.meetingPlaceLongitude, duration)
            val disposable = ApiClient.getApiService()!!.orderGuide(token, request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ orderId ->
                        requestedOrderId = orderId
                        requireView().findViewById<Button>(R.id.cancelSearchButton).isClickable = true
                    }, { throwable -> handleErrorState(throwable) })
            compositeDisposable.add(disposable)
        } else {
            handleTokenDoesNotExistState()
        }
    }

    private fun checkNotEmptyTokenExists(): Boolean {
        val token = SP.getAccessToken(context)
        return token != null && token.isNotEmpty()
    }

    /**
     * The search layout and the progress layout are mutually exclusive: exactly one of them is
     * visible after every call.
     */
    private fun switchVisibleLayout(progressLayoutVisible: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.findGuideLayout).visibility =
                if (progressLayoutVisible) View.GONE else View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.guideConfirmationProgressLayout).visibility =
                if (progressLayoutVisible) View.VISIBLE else View.GONE

    }

    private fun fillGuideLanguagePicker() {
        // The languages load once per view; the picker fragment exists only after this call
        // succeeds.
        val languagesDisposable = ApiClient.getLanguagesRX()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ languageExts -> initLanguagePickerFragment(languageExts) },
                        { throwable -> handleErrorState(throwable) })
        compositeDisposable.add(languagesDisposable)
    }

    private fun getGuideLocations() {
        val disposable = ApiClient.getApiService()!!.guideLocations
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ guideLocations ->
                    showGuideLocations(guideLocations)
                    // The marker click listener is installed only after the markers are drawn, and
                    // it routes every tap to onMarkerClick.
                    setOnMarkerClickListener { marker ->   onMarkerClick(marker)  }
                }, { throwable -> handleErrorState(throwable) })
        compositeDisposable.add(disposable)
    }

    fun onMarkerClick(marker: Marker) {
        // Only markers tagged with a GuideLocation react, and of those only ones with a non-null
        // address. The dialog's callback opens the details screen seeded with that location as a
        // Place, and the result returns through onActivityResult.
        if (marker.tag is GuideLocation) {
            val guideLocation = marker.tag as GuideLocation
            val location = guideLocation.address
            location?.let {
                val fragment = StartLocationDialogFragment.newInstance(location, guideLocation.altName) {
                    if (checkNotEmptyTokenExists()) {
                        startActivityForResult(
                            FindGuideDetailsActivity.getStartIntent(
                                requireContext(), Place(
                                    guideLocation.address,
                                    guideLocation.latitude,
                                    guideLocation.longitude
                                )
                            ), FILL_EXCURSION_DETAILS
                        )
                    } else {
                        handleTokenDoesNotExistState()
                    }
                }
                fragment.show(
                    requireActivity().supportFragmentManager, StartLocationDialogFragment::class.java.name
                )
            }
        }
    }

    private fun showGuideLocations(guideLocations: List<GuideLocation>) {
        for (guideLocation in guideLocations) {
            // Each location is handed to showMarker along with its marker, and onMarkerClick later
            // reads a GuideLocation back from the marker's tag.
            showMarker(LatLng(guideLocation.latitude, guideLocation.longitude), R.drawable.guide_location, guideLocation)
        }
    }

    /**
     * Every failure gets the same toast and a return to the search layout; the throwable itself is
     * not inspected.
     */
    private fun handleErrorState(throwable: Throwable?) {
        Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_LONG).show()
        switchVisibleLayout(false)
    }

    private fun handleTokenDoesNotExistState() {
        Alert.notAuthDialog(activity)
    }

    private fun initLanguagePickerFragment(languageExts: List<LanguageExt>) {
        languagePickerFragment = LanguagePickerFragment()
        languagePickerFragment!!.languageExts = languageExts
        // A null choice means the picker closed without a selection, so it only hides the
        // container; a real choice also updates the menu icon and stores the language.
        languagePickerFragment!!.setCallback { languageExt ->
            if (languageExt == null) {
                requireView().findViewById<FrameLayout>(R.id.containerSelectLanguage).visibility = View.GONE
            } else {
                updateGuideLanguageMenuItem(languageExt)
                this.languageExt = languageExt
                requireView().findViewById<FrameLayout>(R.id.containerSelectLanguage).visibility = View.GONE
            }
        }
    }

    private fun updateGuideLanguageMenuItem(languageExt: LanguageExt) {
        if (guideLanguageMenuItem != null) {
            // The icon URL is iconBaseUrl with ".png" appended, loaded at 200x200. The menu item
            // is checked again in the callback because the load finishes asynchronously.
            Glide.with(this)
                    .load(languageExt.iconBaseUrl + ".png")
                    .into(object : SimpleTarget<Drawable>(200, 200) {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            if (guideLanguageMenuItem != null) {
                                guideLanguageMenuItem!!.icon = resource
                            }
                        }
                    })
        }
    }
}
