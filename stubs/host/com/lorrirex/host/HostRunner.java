/*
 * Stand-in for the host program: Android itself, played here by Robolectric, with the device's
 * part (see README). Not part of the app.
 */
package com.lorrirex.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric, the host that plays Android here, with the backend stand-in started before the
 * app's sandbox and Application exist.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        Host.startBackend();
    }
}
