package io.dcloud.feature.uniapp.bridge;

/** Stand-in for DCloud's uni-app runtime: a JS function handed to a component method. */
public interface UniJSCallback {

    void invoke(Object data);
}
