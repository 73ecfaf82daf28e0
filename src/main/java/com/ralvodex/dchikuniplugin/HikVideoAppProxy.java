/*
 * Initializes the Hatom player SDK with the application as soon as the uni-app application is
 * created; sub-process creation does nothing.
 */
package com.ralvodex.dchikuniplugin;

import android.app.Application;

import com.hikvision.hatomplayer.HatomPlayerSDK;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class HikVideoAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        HatomPlayerSDK.init(application, "", true);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }

}
