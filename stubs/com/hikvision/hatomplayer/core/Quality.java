package com.hikvision.hatomplayer.core;

/** Stand-in for the HatomPlayer SDK: the stream qualities a camera offers. */
public enum Quality {
    MAIN_STREAM_HIGH, SUB_STREAM_STANDARD, SUB_STREAM_LOW
}
