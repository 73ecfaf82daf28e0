package com.hikvision.hatomplayer;

/** Stand-in for the HatomPlayer SDK: how a stream is played, filled from JS keys by Gson. */
public class PlayConfig {
    public boolean hardDecode;
    public boolean privateData;
    public int timeout;
    public String secretKey;
}
