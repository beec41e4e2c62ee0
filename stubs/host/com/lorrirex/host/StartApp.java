/*
 * Stand-in for the host program: Android itself, played here by Robolectric, with the device's
 * part (see README). Not part of the app.
 */
package com.lorrirex.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start here: `mvn test -Dtest=StartApp` (see README). Starts the backend stand-in, then
 * the app in Robolectric as Android would, waits for the first screen, saves it as a PNG
 * (start.png, default target/start.png) and prints its visible texts. Options (system properties):
 * start.phone signs that phone in first (through the stand-in's control entry), start.token stores
 * that access token instead, start.onboarded=true marks onboarding as seen.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepareDevice();
        String phone = System.getProperty("start.phone");
        String token = System.getProperty("start.token");
        if (phone != null) {
            Host.signIn(phone);
        } else if (token != null) {
            com.lorrirex.client.utils.SP.saveAccessToken(Host.app(), token);
        }
        if (phone != null || token != null || Boolean.getBoolean("start.onboarded")) {
            com.lorrirex.client.utils.SP.setNotFirstLaunch(Host.app());
        }
        Activity activity = Host.launch();
        Host.settle();
        Activity next;
        while ((next = Host.startNext()) != null) {
            activity = next;
            Host.settle();
        }
        File png = new File(System.getProperty("start.png", "target/start.png"));
        Host.screenshot(activity, png);
        System.out.println("Screen: " + activity.getClass().getName() + ", saved as " + png.getAbsolutePath());
        for (String text : Host.visibleTexts(activity)) {
            System.out.println("  " + text);
        }
    }
}
