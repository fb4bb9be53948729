/*
 * Starts four helpers with this activity when it is created, and passes each permission result's
 * request code and grants to the photo saver helper alone.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's activity: inits the helpers that JS calls, and hands permission results on.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdjustHelper.getInstance().init(this);
        GameFirebaseMessagingServiceHelper.getInstance().init(this);
        OpenInstallHelper.getInstance().init(this);
        PhotoSaverHelper.getInstance().init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission names are not passed on, only the request code and grant results.
        PhotoSaverHelper.getInstance().onRequestPermissionsResult(requestCode, grantResults);
    }
}
