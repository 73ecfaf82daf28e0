package com.hikvision.hatomplayer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the HatomPlayer SDK's player, a device and renderer SDK that no registry serves.
 * It streams, decodes and draws nothing: it keeps the arguments of each call in {@link #calls},
 * answers its getters from them, reports start, stop and voice talk through its callbacks and
 * writes the snapshot and record files it is asked for. 0 is success, -1 failure.
 */
public class DefaultHatomPlayer {
    /** The arguments of the last call of each method, by method name. */
    public final Map<String, List<Object>> calls = new ConcurrentHashMap<>();
    private PlayCallback.PlayStatusCallback playStatusCallback;
    private PlayCallback.VoiceTalkCallback voiceTalkCallback;

    private int keep(String method, Object... args) {
        calls.put(method, Arrays.asList(args));
        return 0;
    }

    private Object last(String method, Object otherwise) {
        List<Object> args = calls.get(method);
        return args == null ? otherwise : args.get(0);
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        keep("setSurfaceTexture", surfaceTexture);
    }

    public void setPlayStatusCallback(PlayCallback.PlayStatusCallback callback) {
        playStatusCallback = callback;
    }

    public void setVoiceStatusCallback(PlayCallback.VoiceTalkCallback callback) {
        voiceTalkCallback = callback;
    }

    public void setPlayConfig(PlayConfig playConfig) {
        keep("setPlayConfig", playConfig);
    }

    public void setDataSource(String url, Map<String, String> headers) {
        keep("setDataSource", url, headers);
    }

    public void start() {
        keep("start");
        boolean hasSource = calls.containsKey("setDataSource") || calls.containsKey("playFile");
        playStatusCallback.onPlayerStatus(hasSource ? PlayCallback.Status.SUCCESS : PlayCallback.Status.FAILED,
                hasSource ? null : "no data source");
    }

    public void stop() {
        keep("stop");
        playStatusCallback.onPlayerStatus(PlayCallback.Status.FINISH, null);
    }

    public void startStream() {
        keep("startStream");
    }

    public void stopStream() {
        keep("stopStream");
    }

    public int changeStream(Quality quality) {
        return keep("changeStream", quality);
    }

    public void seekPlayback(String time) {
        keep("seekPlayback", time);
    }

    /** The on-screen time of the stream in ms: the last seek time, or -1 before any seek. */
    public long getOSDTime() {
        String time = (String) last("seekPlayback", null);
        try {
            return time == null ? -1 : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    public void pause() {
        keep("pause");
    }

    public void resume() {
        keep("resume");
    }

    public PlaybackSpeed getPlaybackSpeed() {
        return (PlaybackSpeed) last("setPlaybackSpeed", PlaybackSpeed.NORMAL);
    }

    public boolean setPlaybackSpeed(PlaybackSpeed speed) {
        return keep("setPlaybackSpeed", speed) == 0;
    }

    public void setVoiceDataSource(String url, Map<String, String> headers) {
        keep("setVoiceDataSource", url, headers);
    }

    public void startVoiceTalk() {
        keep("startVoiceTalk");
        boolean hasSource = calls.containsKey("setVoiceDataSource");
        voiceTalkCallback.onTalkStatus(hasSource ? PlayCallback.Status.SUCCESS : PlayCallback.Status.FAILED,
                hasSource ? null : "no voice data source");
    }

    public void stopVoiceTalk() {
        keep("stopVoiceTalk");
        voiceTalkCallback.onTalkStatus(PlayCallback.Status.FINISH, null);
    }

    /** A JPEG of a blank (black) frame, encoded by Android's Bitmap. */
    public JPEGData screenshot() {
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff000000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return new JPEGData(jpeg.toByteArray());
    }

    public int screenshot(String path, String thumbnailPath) {
        keep("screenshot", path, thumbnailPath);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(screenshot().mJpegBuffer);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int startRecord(String path) {
        return record("startRecord", path);
    }

    public int startRecordAndConvert(String path) {
        return record("startRecordAndConvert", path);
    }

    private int record(String method, String path) {
        keep(method, path);
        try {
            new File(path).createNewFile();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int stopRecord() {
        return keep("stopRecord");
    }

    public int enableAudio(boolean enable) {
        return keep("enableAudio", enable);
    }

    public int openDigitalZoom(Rect original, Rect current) {
        return keep("openDigitalZoom", original, current);
    }

    public int closeDigitalZoom() {
        return keep("closeDigitalZoom");
    }

    public int setFishEyeEnable(boolean enable) {
        return keep("setFishEyeEnable", enable);
    }

    public int setFishEyeMode(int mountMode, int viewMode) {
        return keep("setFishEyeMode", mountMode, viewMode);
    }

    public void setOriginalFECParam(float centerX, float centerY, int radiusX, int radiusY) {
        keep("setOriginalFECParam", centerX, centerY, radiusX, radiusY);
    }

    public int handleFishEyeCorrect(boolean isZoom, float zoom, float zoom3D, float curX, float curY) {
        return keep("handleFishEyeCorrect", isZoom, zoom, zoom3D, curX, curY);
    }

    public void playFile(String filePath) {
        keep("playFile", filePath);
    }

    /** Nothing is decoded, so no file time is known. */
    public long getTotalTime() {
        return 0;
    }

    public long getPlayedTime() {
        return 0;
    }

    public int setCurrentFrame(double frame) {
        return keep("setCurrentFrame", frame);
    }

    /** Nothing is streamed, so no bytes have passed. */
    public long getTotalTraffic() {
        return 0;
    }

    public int setDecodeThreadNum(int num) {
        return keep("setDecodeThreadNum", num);
    }

    public int getFrameRate() {
        return (Integer) last("setExpectedFrameRate", 0);
    }

    public int setExpectedFrameRate(int frameRate) {
        return keep("setExpectedFrameRate", frameRate);
    }

    public int ptzControl(int command, int action, int speed) {
        return keep("ptzControl", command, action, speed);
    }

    public int ptzSelZoom(int x, int y, int width, int height) {
        return keep("ptzSelZoom", x, y, width, height);
    }

    public int ptzPreset(int command, int preset) {
        return keep("ptzPreset", command, preset);
    }

    public int ptzCruise(int command, int route) {
        return keep("ptzCruise", command, route);
    }
}
