package com.hikvision.hatomplayer.core;

/** Stand-in for the HatomPlayer SDK: a snapshot's JPEG bytes. */
public class JPEGData {
    public byte[] mJpegBuffer;

    public JPEGData(byte[] jpegBuffer) {
        mJpegBuffer = jpegBuffer;
    }
}
