package com.hikvision.hatomplayer.core;

/** Stand-in for the HatomPlayer SDK: playback speeds, each with its rate in {@link #value}. */
public enum PlaybackSpeed {
    ONE_EIGHTH(0.125f), ONE_QUARTER(0.25f), HALF(0.5f), NORMAL(1f), DOUBLE(2f), FOUR(4f), EIGHT(8f);

    public final float value;

    PlaybackSpeed(float value) {
        this.value = value;
    }
}
