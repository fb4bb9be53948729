/*
 * Builds and starts AppActivity as a launch would, runs the work posted to the main looper, then
 * checks that the OpenInstall key and a Firebase token reached their helpers.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does; the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startInitsTheHelpers() {
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("REPLACE_WITH_APP_KEY", OpenInstallHelper.getOpenInstallKey());
        assertNotEquals("", GameFirebaseMessagingServiceHelper.getTokenToJS());
    }
}
