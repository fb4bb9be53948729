/*
 * Bridges the Adjust SDK to the game's JS layer. The instance init(Activity) stores the activity,
 * and the static init(String) then builds a production config from it and starts the SDK. It also
 * asks asynchronously for attribution, the Adjust device id and the Google and Amazon advertising
 * ids, and caches each result in a static field. The static getters only return those cached
 * values, so they give empty results until the matching callback has run. trackEvent reports
 * events by token once the SDK is started.
 */
package com.cocos.game;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAmazonAdIdReadListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;

import java.util.HashMap;
import java.util.Map;

public class AdjustHelper {


    private static String TAG = "---AdjustHelper---";

    /**
     * Must be set through init(Activity) before init(String) runs, because init(String) passes it
     * to AdjustConfig and to the ad id reads and calls getApplicationContext on it.
     */
    private static Activity _activity;
    private static AdjustHelper _instance;

    /**
     * Replaced as a whole by the attribution callback; until then it is an empty map, so
     * getAttributionByKey returns "" for every key.
     */
    private static Map<String, String> _attributionMap = new HashMap<>();
    private static String _adid = "";
    private static String _googleAdId = "";
    private static String _amazonAdId = "";

    public void init(Activity activity) {

        _activity = activity;
    }

    public static AdjustHelper getInstance() {
        if (_instance == null) {
            _instance = new AdjustHelper();
        }

        return _instance;
    }


    public static void init(String appToken){
        Log.d(TAG, "init: 从js调用初始化");
        // The environment is hard-coded to "production", so every event goes to live data.
        AdjustConfig adjustConfig = new AdjustConfig(_activity,appToken, "production");
        adjustConfig.setLogLevel(LogLevel.INFO);

        Adjust.initSdk(adjustConfig);


        //获取归因
        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution attribution) {
                Log.d(TAG, "attribution:" + attribution.toString());
                // Swaps in the map built from the attribution instead of merging it, so keys
                // missing from a later attribution are dropped.
                _attributionMap = attribution.toMap();
            }
        });
        //获取设备ID
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                Log.d(TAG, "adid:" + adid);
                _adid = adid;
            }
        });
        //获取GoogleAdvertisingID
        Adjust.getGoogleAdId(_activity, new OnGoogleAdIdReadListener() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                Log.d(TAG, "googleAdId:" + googleAdId);
                // A null id fails this test, so the value cached earlier (initially "") is kept.
                if(googleAdId != "" && googleAdId != null){
                    _googleAdId = googleAdId;
                }

            }
        });
        //获取fireAdvertisingID
        Adjust.getAmazonAdId(_activity.getApplicationContext(), new OnAmazonAdIdReadListener() {
            @Override
            public void onAmazonAdIdRead(String amazonAdId) {
                Log.d(TAG, "amazonAdId:" + amazonAdId);
                if(amazonAdId != "" && amazonAdId != null){
                    _amazonAdId = amazonAdId;
                }

            }
        });

    }




    //从JS获取设备ID
    public static String getAdid() {
        return _adid;
    }

    //从JS获取GoogleAdvertisingID
    public static String getGoogleAdId() {
        return _googleAdId;
    }

    //从JS获取fireAdvertisingID
    public static String getAmazonAdId() {
        return _amazonAdId;
    }

    //从JS获取归因
    public static String getAttributionByKey(String key){
        // An absent key returns "" rather than null. For example, before the attribution callback,
        // any key gives "".
        if(_attributionMap.containsKey(key)){
            return _attributionMap.get(key).toString();
        }

        return "";
    }



    //从JS追踪事件
    public static void trackEvent(String token){

        // Fire-and-forget: the token names the event as set up on the Adjust side, and no result
        // is returned to the caller.
        AdjustEvent adjustEvent = new AdjustEvent(token);
        Adjust.trackEvent(adjustEvent);


    }

}
