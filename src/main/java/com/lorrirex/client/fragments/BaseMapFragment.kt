/*
 * Abstract base for map screens: it keeps the GoogleMap once it is ready and the latest location
 * from tracking, then lets subclasses draw markers. startLocationTrack passes this fragment to
 * LocationUtil as the callback, and handleLatLong stores the coordinates it reports. showMeOnMap
 * then centres the camera at zoom 17 with a "you" marker. A permission denial or an error stops
 * loading, and a denial also shows a dialog. showMarker and setOnMarkerClickListener need
 * onMapReady to have run first, or the !! throws.
 */
package com.lorrirex.client.fragments

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.lorrirex.client.R
import com.lorrirex.client.fragments.base.BaseFragment
import com.lorrirex.client.interfaces.LocationCallBack
import com.lorrirex.client.utils.Alert
import com.lorrirex.client.utils.LocationUtil

abstract class BaseMapFragment : BaseFragment(), OnMapReadyCallback, LocationCallBack {

    @JvmField
    protected var googleMap: GoogleMap? = null
    @JvmField
    protected var latitude: Double? = null
    @JvmField
    protected var longitude: Double? = null

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
    }

    /**
     * Only stores the pair and redraws nothing, so showMeOnMap must be called afterwards.
     */
    override fun handleLatLong(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
    }

    override fun noPermission() {
        stopLoading()
        Alert.showDialog(context, getString(R.string.no_permission), getString(R.string.please_enable_permission))
    }

    override fun error() {
        stopLoading()
    }

    protected fun startLocationTrack() {
        LocationUtil().startLocationTrack(activity, this)
    }

    protected fun showMeOnMap() {
        // Returns silently before the map is ready, or when the fragment is detached and getString
        // cannot resolve.
        if (googleMap == null || !isAdded) {
            return
        }

        if (latitude != null && longitude != null) {
            val latLng = LatLng(latitude!!, longitude!!)
            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)
            markerOptions.title(getString(R.string.you))
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f))
            // Each call adds another marker and leaves earlier ones on the map.
            googleMap!!.addMarker(markerOptions)
        }
    }

    protected fun showMarker(position: LatLng, imageResourceId: Int? = null, tag: Any? = null) {
        val markerOptions = MarkerOptions()
                .position(position)
                .draggable(false)

        // A null id keeps the default marker icon.
        imageResourceId?.let {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(it))
        }

        // The tag lets a click listener tell markers apart.
        googleMap!!.addMarker(markerOptions)?.tag = tag
    }

    protected fun setOnMarkerClickListener(onClick: (Marker) -> Unit) {
        googleMap!!.setOnMarkerClickListener {
            onClick.invoke(it)
            // Returning true consumes the click, which suppresses the map's default info window
            // and camera move.
            true
        }
    }

}
