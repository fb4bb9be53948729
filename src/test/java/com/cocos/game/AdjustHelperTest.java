/*
 * Points the Adjust SDK at a local AdjustServer, fakes an Amazon ad id, starts the activity and
 * then AdjustHelper, and polls until the SDK has filled the adid and attribution from the server's
 * answers. The expected adid is recomputed from the android_uuid the SDK sent. A tracked event is
 * then checked by its token on the server side, and the server is stopped after the test.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.SystemLifecycleContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import adjust.server.AdjustServer;

/** Adjust's default instance and AdjustHelper's fields are static: the Adjust checks stay here. */
@RunWith(RobolectricTestRunner.class)
public class AdjustHelperTest {
    private AdjustServer server;

    @After
    public void stopServer() {
        // Runs even when an assertion fails, which frees the loopback port.
        server.stop();
    }

    @Test
    public void startFillsIdsAndAttributionAndAnEventReachesTheServer() throws Exception {
        server = new AdjustServer();
        AdjustTestOptions options = new AdjustTestOptions();
        options.baseUrl = server.getBaseUrl();
        options.noBackoffWait = true;
        options.ignoreSystemLifecycleBootstrap = false;
        Adjust.setTestOptions(options);
        // Every connection the SDK opens becomes an AdjustServer.Connection, which relays over
        // plain HTTP to the base URL set above.
        AdjustFactory.setHttpsURLConnectionProvider(AdjustServer.Connection::new);

        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        Settings.Secure.putString(application.getContentResolver(), "advertising_id", "amazon-ad-id-1");
        Settings.Secure.putInt(application.getContentResolver(), "limit_ad_tracking", 0);
        Robolectric.setupContentProvider(SystemLifecycleContentProvider.class, "com.cocos.game.adjust-lifecycle-provider");
        Robolectric.buildActivity(AppActivity.class).setup();

        AdjustHelper.init("abcdefghijkl");
        waitFor(() -> !AdjustHelper.getAdid().isEmpty() && !AdjustHelper.getAttributionByKey("network").isEmpty());
        // The adid depends on the device's android_uuid, so it is taken from the first /session
        // request instead of being fixed in the test.
        String androidUuid = server.received("/session").get(0).get("android_uuid");
        assertEquals(AdjustServer.adid(androidUuid), AdjustHelper.getAdid());
        assertEquals("Organic", AdjustHelper.getAttributionByKey("trackerName"));
        assertEquals("Organic", AdjustHelper.getAttributionByKey("network"));
        // An unknown key gives an empty string, not null.
        assertEquals("", AdjustHelper.getAttributionByKey("noSuchKey"));
        assertEquals("amazon-ad-id-1", AdjustHelper.getAmazonAdId());

        AdjustHelper.trackEvent("abc123");
        waitFor(() -> !server.received("/event").isEmpty());
        assertEquals("abc123", server.received("/event").get(0).get("event_token"));
    }

    /**
     * Idles the main looper and sleeps 50 ms, up to 200 times (about 10 seconds), then returns
     * whether or not the condition held; the asserts after it report a timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
