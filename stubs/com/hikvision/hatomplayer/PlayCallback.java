package com.hikvision.hatomplayer;

/** Stand-in for the HatomPlayer SDK: the player's status callbacks. */
public interface PlayCallback {

    enum Status {
        SUCCESS, FAILED, FINISH
    }

    interface PlayStatusCallback {
        void onPlayerStatus(Status status, String errorCode);
    }

    interface VoiceTalkCallback {
        void onTalkStatus(Status status, String errorCode);
    }
}
