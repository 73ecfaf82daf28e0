package com.hikvision.hatomplayer;

import android.app.Application;

/**
 * Stand-in for Hikvision's HatomPlayer SDK, a device and renderer SDK that no registry serves:
 * it keeps the Application it is initialised with and answers its own version.
 */
public class HatomPlayerSDK {
    public static Application application;

    public static void init(Application app, String appKey, boolean printLog) {
        application = app;
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }
}
