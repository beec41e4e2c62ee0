/*
 * Opens directions to a coordinate. It builds a maps web URL with the destination as "lat,lon",
 * wraps an ACTION_VIEW intent in an app chooser and starts it from the given context.
 */
package com.lorrirex.client.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorrirex.client.R;

public class MapHelper {

    public static void openMap(Context context, double lat, double lon) {
        String link = "http://maps.google.com/maps?f=d&hl=en&daddr=" + lat + ","+ lon;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The chooser asks the user to pick an app each time instead of using a default handler.
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.select_app));
        context.startActivity(chooser);
    }

}
