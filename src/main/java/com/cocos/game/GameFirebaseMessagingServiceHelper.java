/*
 * Keeps the FCM registration token and shows incoming notifications. init(Activity) stores the
 * activity and starts an asynchronous token fetch. Both that fetch and the service's onNewToken
 * write through setToken, so getTokenToJS returns whichever token arrived last, or "" before
 * either. Topic subscribe and unsubscribe calls only log their outcome. showNotification builds
 * its intent, channel and manager from the stored activity, so init(Activity) must have run before
 * the first message arrives.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

public class GameFirebaseMessagingServiceHelper {
    private static GameFirebaseMessagingServiceHelper _instance;
    /**
     * Static, shared by every caller; showNotification dereferences it without a null check.
     */
    private static Activity _activity;

    /**
     * Starts as "" so JS gets an empty string, not null, before any token is known.
     */
    private String _token = "";

    private static String TAG = "---FirebaseHelper---";

    public void init(Activity activity) {
        _activity = activity;
        firebaseToken();
    }

    public static GameFirebaseMessagingServiceHelper getInstance() {
        if (_instance == null) {
            _instance = new GameFirebaseMessagingServiceHelper();


        }

        return _instance;
    }
    /**
     * Static entry point for JS; it goes through getInstance, so it reads the same singleton that
     * the service writes to.
     */
    public static String getTokenToJS() {
        return getInstance().getToken();
    }

    // 获取FCM令牌
    private void firebaseToken(){


        // The request is asynchronous: init returns before the token is known, and the listener
        // writes it later.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure the stored token is left as it was, which is "" unless onNewToken
                    // has already supplied one.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // 获取新的FCM令牌
                    String token = task.getResult();
                    setToken(token);

                    Log.d(TAG, "获取的FCM Token: " + _token);


                }
        });
    }

    // 主题订阅
    public static void subscribeToTopic(String topic) {
        Log.d(TAG, "subscribeToTopic: " + topic);
        // The result is only logged; the caller gets no success or failure signal.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "订阅主题成功";
                    if (!task.isSuccessful()) {
                        msg = "订阅主题失败";
                    }
                    Log.d(TAG, msg);

                }
            });
    }

    // 主题退出
    public static void unsubscribeFromTopic(String topic) {
        // Like subscribeToTopic, the outcome is only logged.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "退出主题成功";
                    if (!task.isSuccessful()) {
                        msg = "退出主题失败";
                    }
                    Log.d(TAG, msg);

                }
            });
    }

    public String getToken() {
        return _token;
    }
    public void setToken(String token) {
        _token = token;
    }



    /**
     * Calls getNotification() without a null check; the service only calls this after confirming
     * the notification payload exists.
     */
    public void showNotification(RemoteMessage remoteMessage){
        //获取通知标题和内容
        String title = remoteMessage.getNotification().getTitle();
        String text = remoteMessage.getNotification().getBody();
        Log.d(TAG, "通知标题: " + title);
        Log.d(TAG, "通知内容: " + text);

        // 创建通知
        Intent intent = new Intent(_activity, AppActivity.class);
        // When AppActivity is already running, it is brought to the front and the activities above
        // it are cleared, rather than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same intent each time means all notifications share one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                _activity, 
                0, 
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );


        // The package name serves as the channel id, so the builder and the channel created below
        // refer to the same channel.
        String channelId = _activity.getPackageName();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(_activity, channelId)
                        .setSmallIcon(R.drawable.notification_small_icon)
                        .setContentTitle(title)  // 通知标题
                        .setContentText(text)    // 通知内容
                        .setAutoCancel(true)     // 点击后自动关闭通知
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)  // 通知点击后的操作
                        .setPriority(NotificationCompat.PRIORITY_HIGH);  //优先级高，使得通知能够显示为横幅（前提是已给予此权限）

        NotificationManager notificationManager =
                (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // 对于Android Oreo及更高版本，需要创建通知渠道
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Game notifications",  // 渠道名称（用户可见）
                    NotificationManager.IMPORTANCE_HIGH  // 设置高重要性 → HEADS_UP
            );
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // 发送通知
        int notificationId = (int) System.currentTimeMillis(); // 生成唯一ID
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
