/*
 * Stand-in for Google's PlacePicker (play-services-places), which is not served here and whose
 * picking screen runs only inside Google Play services on a device. IntentBuilder builds an
 * intent with the ACTION_PICK_PLACE action that no activity here answers: whoever plays the
 * user's pick (a test or the host) answers the app's startActivityForResult with RESULT_OK and
 * the intent from newResultIntent, and getPlace reads the place back from it.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    private static final String EXTRA_NAME = "place_name";
    private static final String EXTRA_LATITUDE = "place_latitude";
    private static final String EXTRA_LONGITUDE = "place_longitude";

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity) {
            return new Intent(ACTION_PICK_PLACE);
        }
    }

    /** The picked place carried by a picker result, or null when the result carries none. */
    public static Place getPlace(Intent data, Context context) {
        if (data == null || !data.hasExtra(EXTRA_NAME)) {
            return null;
        }
        LatLng latLng = new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new Place(data.getCharSequenceExtra(EXTRA_NAME), latLng);
    }

    /** The result intent the picker gives back when the user picks this place. */
    public static Intent newResultIntent(Place place) {
        Intent data = new Intent();
        data.putExtra(EXTRA_NAME, place.getName());
        data.putExtra(EXTRA_LATITUDE, place.getLatLng().latitude);
        data.putExtra(EXTRA_LONGITUDE, place.getLatLng().longitude);
        return data;
    }
}
