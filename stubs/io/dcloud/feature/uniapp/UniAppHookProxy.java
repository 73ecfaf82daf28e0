package io.dcloud.feature.uniapp;

import android.app.Application;

/** Stand-in for DCloud's uni-app runtime: the app-start hook it calls for each registered hooksClass. */
public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
