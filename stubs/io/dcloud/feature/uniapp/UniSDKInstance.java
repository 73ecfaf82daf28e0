package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for DCloud's uni-app runtime: one page instance. It holds the page's Context and hands
 * each component event (type, params) to what the host set in {@link #eventListener}.
 */
public class UniSDKInstance {
    private final Context context;
    public BiConsumer<String, Map<String, Object>> eventListener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
