package io.openinstall.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for OpenInstall's SDK, an install-attribution service that no registry serves. A link's
 * data are its channelCode and bindData query parameters; the install's data are those of the link
 * that launched the activity given to start, or "" for an organic install. Callbacks are
 * synchronous.
 */
public class OpenInstall {
    private static final OpenInstall INSTANCE = new OpenInstall();

    private boolean initialized;
    private Activity activity;

    public static void initialize(Context context) {
        INSTANCE.initialized = true;
        INSTANCE.activity = null;
    }

    public static OpenInstall getInstance() {
        return INSTANCE;
    }

    public void start(Activity activity) {
        if (initialized) {
            this.activity = activity;
        }
    }

    public void getInstallParam(int timeoutSeconds, ResultCallBack<OpData> callBack) {
        if (activity == null) {
            callBack.onError(new OpError("initialize and start must come before a query"));
            return;
        }
        OpData data = linkData(activity.getIntent());
        callBack.onResult(data != null ? data : new OpData("", ""));
    }

    public void handleDeepLink(Intent intent, ResultCallBack<OpData> callBack) {
        OpData data = linkData(intent);
        if (activity == null) {
            callBack.onError(new OpError("initialize and start must come before a query"));
        } else if (data == null) {
            callBack.onError(new OpError("the intent holds no link"));
        } else {
            callBack.onResult(data);
        }
    }

    private static OpData linkData(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        if (link == null) {
            return null;
        }
        String channelCode = link.getQueryParameter("channelCode");
        String bindData = link.getQueryParameter("bindData");
        return new OpData(channelCode == null ? "" : channelCode, bindData == null ? "" : bindData);
    }
}
