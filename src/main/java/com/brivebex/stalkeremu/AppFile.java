/*
 * Registers in-app defaults for two Firebase Remote Config keys when the application process
 * starts, so reads of those keys return a value before any fetch completes. Any exception here is
 * printed and startup continues.
 */
package com.brivebex.stalkeremu;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class AppFile extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            Map<String, Object> firebaseDefaultMap = new HashMap<>();
            firebaseDefaultMap.put("force_update_current_version","1.0");
            firebaseDefaultMap.put("force_update_store_url","");
            firebaseRemoteConfig.setDefaults(firebaseDefaultMap);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
