/*
 * Receives FCM callbacks. Messages with a notification payload go to the helper singleton to be
 * shown, and data-only messages are just logged. Each refreshed registration token is stored in
 * the helper, so JS reads the latest one.
 */
package com.cocos.game;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GameFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "收到来自: " + remoteMessage.getFrom());

        // 检查消息是否包含通知负载
        if (remoteMessage.getNotification() != null) {
            GameFirebaseMessagingServiceHelper.getInstance().showNotification(remoteMessage);
        }
    }


    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "新的FCM Token: " + token);
        GameFirebaseMessagingServiceHelper.getInstance().setToken(token);
    }

}
