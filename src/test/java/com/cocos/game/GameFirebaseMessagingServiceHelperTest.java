/*
 * Each test starts an AppActivity, whose onCreate initialises the messaging helper, and a
 * GameFirebaseMessagingService, then drives the service's calls or the helper's static methods.
 * The token test compares the helper's copy with FirebaseMessaging's before and after onNewToken.
 * The topic test reads FirebaseMessaging's set after each change, and the helper's log after a
 * rejected name. The message test counts and inspects what NotificationManager received.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameFirebaseMessagingServiceHelperTest {
    private AppActivity activity;
    private GameFirebaseMessagingService service;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        service = Robolectric.setupService(GameFirebaseMessagingService.class);
    }

    @Test
    public void tokenIsFetchedAtStartAndReplacedByANewOne() {
        // Task listeners run on the main thread, so the looper is idled for the fetched token to
        // reach the helper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                GameFirebaseMessagingServiceHelper.getTokenToJS());

        // A new token reaches the helper at once, with no idle needed.
        service.onNewToken("rotated-token");
        assertEquals("rotated-token", GameFirebaseMessagingServiceHelper.getTokenToJS());
    }

    @Test
    public void topicsAreJoinedAndLeftAndAnInvalidNameFails() {
        GameFirebaseMessagingServiceHelper.subscribeToTopic("news");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));

        GameFirebaseMessagingServiceHelper.unsubscribeFromTopic("news");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news"));

        // An empty name fails the task; the helper logs its subscribe failure under its tag, and
        // the set stays unchanged.
        GameFirebaseMessagingServiceHelper.subscribeToTopic("");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains(""));
        assertTrue(ShadowLog.getLogsForTag("---FirebaseHelper---").stream()
                .anyMatch(log -> log.msg.equals("订阅主题失败")));
    }

    @Test
    public void onlyAMessageWithANotificationPostsOne() {
        Bundle dataOnly = new Bundle();
        dataOnly.putString("from", "sender");
        dataOnly.putString("level", "3");
        // The bundle has no gcm.notification keys, so getNotification gives null and nothing is
        // posted.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        // Copies the data-only keys and adds a title and a body.
        Bundle withNotification = new Bundle(dataOnly);
        withNotification.putString("gcm.notification.title", "Daily reward");
        withNotification.putString("gcm.notification.body", "Come back and claim it");
        service.onMessageReceived(new RemoteMessage(withNotification));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and claim it", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_small_icon, notification.getSmallIcon().getResId());
        // The channel id is the package name, and tapping the notification opens AppActivity.
        assertEquals(activity.getPackageName(), notification.getChannelId());
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
