/*
 * Integrates the OpenInstall SDK and caches what it reports for the JS side. init(Activity)
 * initializes and starts the SDK, asks for install parameters and for deep-link data from the
 * activity's current intent, and reads the app key from manifest meta-data. Both reads are
 * asynchronous: their callbacks fill the static channel-code and bind-data fields, which stay ""
 * until then or after an error. The static getters only return these cached strings. Only the
 * intent held by the activity at init time is handled here.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import io.openinstall.api.OpData;
import io.openinstall.api.OpError;
import io.openinstall.api.OpenInstall;
import io.openinstall.api.ResultCallBack;

public class OpenInstallHelper {

    private static OpenInstallHelper _instance;

    private static String TAG = "---OpenInstallHelper---";
    private static String _openInstallKey = "";
    private static String _installChannelCode ="";
    private static String _installBindData ="";
    private static String _deepLinkChannelCode ="";
    private static String _deepLinkBindData ="";



    /**
     * initialize must come before getInstance().start, and start before the parameter queries that
     * rely on the started SDK.
     */
    public void init(Activity activity) {
        OpenInstall.initialize(activity);

        OpenInstall.getInstance().start(activity);
        //获取安装参数
        getInstallParam();
        //获取唤醒参数
        getDeepLinkData(activity.getIntent());

        //AndroidManifest.xml 放入APPkey
        _openInstallKey = getOpenInstallAppKey(activity);

    }

    public static OpenInstallHelper getInstance() {
        if (_instance == null) {
            _instance = new OpenInstallHelper();


        }

        return _instance;
    }

    //getOpenInstallAppKey
    public String getOpenInstallAppKey(Activity activity){

        try {
            PackageManager pm = activity.getPackageManager();
            // GET_META_DATA is needed, or applicationInfo.metaData is not filled in.
            ApplicationInfo appInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            Bundle bundle = appInfo.metaData;
            if (bundle == null){
                return "";
            }else {
                return bundle.getString("com.openinstall.APP_KEY", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getOpenInstallKey(){
        return _openInstallKey;
    }

    /**
     * 获取安装数据
     */
    private void getInstallParam() {
        // Install data comes through the callback; init does not wait for it.
        OpenInstall.getInstance().getInstallParam(10, new ResultCallBack<OpData>() {
            @Override
            public void onResult(OpData opData) {
                // Overwrites any earlier values; on error they keep their current values, "" by
                // default.
                _installChannelCode = opData.getChannelCode();
                _installBindData = opData.getBindData();
                String result = "This is the data that is bound to the App when it is installed : " +
                        "\nchannelCode=" + opData.getChannelCode() + "\nbindData=" + opData.getBindData();
                Log.d(TAG, "onResult: " + result);
            }

            @Override
            public void onError(OpError opError) {

                Log.d(TAG, opError.toString());
            }
        });
    }
    public static String getInstallChannelCode(){return _installChannelCode;}
    public static String getInstallBindData(){return _installBindData;}

    //唤醒
    private void getDeepLinkData(Intent intent) {
        // Parses the given intent for a wake-up link; if it carries none, the result comes back
        // through the callbacks and the fields may stay "".
        OpenInstall.getInstance().handleDeepLink(intent, new ResultCallBack<OpData>() {
            @Override
            public void onResult(final OpData opData) {
                //处理OpenInstall返回的数据opData
                _deepLinkChannelCode = opData.getChannelCode();
                _deepLinkBindData = opData.getBindData();

                final String result = "This is the data that is bound when the App is pulled up : " +
                        "\nchannelCode=" + opData.getChannelCode() + "\nbindData=" + opData.getBindData();
                Log.d(TAG, "onResult: " + result);

            }

            @Override
            public void onError(OpError opError) {
                Log.d(TAG, opError.toString());
            }
        });
    }
    public static String getDeepLinkChannelCode(){return _deepLinkChannelCode;}
    public static String getDeepLinkBindData(){return _deepLinkBindData;}

}
