/*
 * Exposes a Hatom video player to uni-app JavaScript as a TextureView component. Once the view's
 * surface becomes available, a fresh DefaultHatomPlayer is bound to it, and the player's play and
 * talk status callbacks are posted to the UI thread and fired as onPlay and onTalk events. Most JS
 * methods forward directly to the current player and hand the SDK's status or value to an optional
 * callback, so they need a surface to have created the player first. takeVideoScreen secures
 * storage permission where needed, then SaveImage stores a screenshot in MediaStore on a worker
 * thread and reports the outcome as a saveImage event.
 */
package com.ralvodex.dchikuniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.HatomPlayerSDK;
import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HikVideoComponent extends UniComponent<TextureView> {
    /**
     * Tags the storage-permission request made by takeVideoScreen, so onRequestPermissionsResult
     * reacts only to its own request.
     */
    final int REQUEST_CODE = 11111;
    /**
     * Replaced on each available surface and set to null by destoryPlayer; every JS method except
     * getVersion reads it without a null check.
     */
    DefaultHatomPlayer hatomPlayer;

    /**
     * Both constructors only forward to UniComponent; no player exists until the host view's
     * surface becomes available.
     */
    public HikVideoComponent(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData componentData) {
        super(instance, parent, ref, componentData);
    }

    public HikVideoComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);
    }


    @Override
    protected TextureView initComponentHostView(Context context) {
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Runs each time a surface becomes available, for example when the view is
                // attached again, and each run replaces the previous player.
                initHatomPlayer();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false leaves releasing the SurfaceTexture to this side; the player is
                // not stopped or rebuilt here, and a later available surface stops it and creates
                // a fresh player.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
        return textureView;
    }

    private void initHatomPlayer() {
        // Clearing first means the old player gets a stop on its own thread before the field
        // points at the new one, so two players never share the field.
        destoryPlayer();
        hatomPlayer = new DefaultHatomPlayer();
        // This is the surface texture that was just reported as available, so the new player draws
        // into this view.
        hatomPlayer.setSurfaceTexture(getHostView().getSurfaceTexture());
        hatomPlayer.setPlayStatusCallback(new PlayCallback.PlayStatusCallback() {
            @Override
            public void onPlayerStatus(PlayCallback.Status status, String errorCode) {
                // SDK callbacks may arrive off the UI thread; posting to the host view moves the
                // event firing onto it.
                getHostView().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("当前时间: ", new Date().toString());
                        Map<String, Object> mapEvent = new HashMap<>();
                        Map<String, Object> map = new HashMap<>();
                        // JS receives the enum's position rather than its name, so the first
                        // Status constant arrives as 0 and the numbering follows the SDK's
                        // declaration order.
                        map.put("status", status.ordinal());
                        map.put("errorCode", errorCode);
                        mapEvent.put("detail", map);
                        fireEvent("onPlay", mapEvent);
                    }
                });
            }
        });
        // Talk status uses the same detail shape as play status but fires onTalk.
        hatomPlayer.setVoiceStatusCallback(new PlayCallback.VoiceTalkCallback() {
            @Override
            public void onTalkStatus(PlayCallback.Status status, String errorCode) {
                getHostView().post(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> mapEvent = new HashMap<>();
                        Map<String, Object> map = new HashMap<>();
                        map.put("status", status.ordinal());
                        map.put("errorCode", errorCode);
                        mapEvent.put("detail", map);
                        fireEvent("onTalk", mapEvent);
                    }
                });
            }
        });
    }


    @UniJSMethod
    public void setPlayConfig(JSONObject params) {
        String jsonString = params.toJSONString();
        PlayConfig playConfig = new Gson().fromJson(jsonString, PlayConfig.class);
        hatomPlayer.setPlayConfig(playConfig);
    }

    @UniJSMethod
    public void start() {
        // start, stop and the voice-talk calls run on a new thread each time so a blocking SDK
        // call does not freeze the JS bridge; their results are not reported back. Each thread
        // keeps the player it was started for, even when destoryPlayer drops it meanwhile.
        DefaultHatomPlayer player = hatomPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                player.start();
            }
        }).start();
    }

    @UniJSMethod
    public void stop() {
        DefaultHatomPlayer player = hatomPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                player.stop();
            }
        }).start();
    }

    @UniJSMethod
    public void destoryPlayer() {
        // Stops the player and drops the reference; any later call on this component throws a
        // NullPointerException until a new surface recreates it.
        if (hatomPlayer != null) {
            stop();
        }
        hatomPlayer = null;
    }

    @UniJSMethod
    public void startStream() {
        hatomPlayer.startStream();
    }

    @UniJSMethod
    public void stopStream() {
        hatomPlayer.stopStream();
    }

    @UniJSMethod
    public void setDataSource(String url, JSONObject headers) {
        Map<String, String> map = new HashMap<>();
        if (headers != null) {
            for (String key : headers.keySet()) {
                map.put(key, (String) headers.get(key));
            }
        }
        hatomPlayer.setDataSource(url, map);
    }

    @UniJSMethod
    public void changeStream(int quality, UniJSCallback callback) {
        int status = hatomPlayer.changeStream(Quality.values()[quality]);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void seekPlayback(String time) {
        hatomPlayer.seekPlayback(time);
    }

    @UniJSMethod
    public void getOSDTime(UniJSCallback callback) {
        long time = hatomPlayer.getOSDTime();
        if (callback != null) {
            callback.invoke(time);
        }
    }

    @UniJSMethod
    public void pause() {
        hatomPlayer.pause();
    }

    @UniJSMethod
    public void resume() {
        hatomPlayer.resume();
    }

    @UniJSMethod
    public void getPlaybackSpeed(UniJSCallback callback) {
        PlaybackSpeed playbackSpeed = hatomPlayer.getPlaybackSpeed();
        if (callback != null) {
            callback.invoke(playbackSpeed.value);
        }
    }

    @UniJSMethod
    public void setPlaybackSpeed(float speed, UniJSCallback callback) {
        // Falls back to NORMAL when no rate matches, so an unmatched number silently plays at
        // normal speed.
        PlaybackSpeed playspeed = PlaybackSpeed.NORMAL;
        // The match uses exact float equality, so a number from getPlaybackSpeed finds its
        // constant, while a nearby but unequal number falls back to NORMAL.
        for (PlaybackSpeed playbackSpeed : PlaybackSpeed.values()) {
            // speed is a rate, the number getPlaybackSpeed reports.
            if (playbackSpeed.value == speed) {
                playspeed = playbackSpeed;
                break;
            }
        }
        // The SDK's boolean becomes 0 on success and 1 on failure, the reverse of truthiness in
        // JS.
        int status = hatomPlayer.setPlaybackSpeed(playspeed) ? 0 : 1;
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void setVoiceDataSource(String url, JSONObject headers) {
        Map<String, String> map = new HashMap<>();
        if (headers != null) {
            for (String key : headers.keySet()) {
                map.put(key, (String) headers.get(key));
            }
        }
        hatomPlayer.setVoiceDataSource(url, map);
    }

    @UniJSMethod
    public void startVoiceTalk() {
        DefaultHatomPlayer player = hatomPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                player.startVoiceTalk();
            }
        }).start();
    }

    @UniJSMethod
    public void stopVoiceTalk() {
        DefaultHatomPlayer player = hatomPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                player.stopVoiceTalk();
            }
        }).start();
    }

    @UniJSMethod
    public void screenshoot(UniJSCallback callback) {
        JPEGData data = hatomPlayer.screenshot();
        if (callback != null) {
            callback.invoke(data);
        }
    }


    @UniJSMethod
    public void screenshootThumbnail(JSONObject param, UniJSCallback callback) {

        if (param.containsKey("filePath") && param.containsKey("fileName")) {
            String filePath = param.getString("filePath");
            String fileName = param.getString("fileName");
            File file = new File(filePath);
            // The directory is created when missing, and the result of mkdirs is not checked; the
            // SDK's status reports any later write failure.
            if (file.exists() == false) {
                file.mkdirs();
            }
            // The parts are joined with a slash, so filePath "/sdcard/pic" and fileName "a.jpg"
            // give "/sdcard/pic/a.jpg".
            String callbackPath = filePath + "/" + fileName;
            int status = hatomPlayer.screenshot(callbackPath, "");
            if (callback != null) {
                callback.invoke(status);
            }
        }
    }

    @UniJSMethod
    public void startRecord(JSONObject param, UniJSCallback callback) {

        if (param.containsKey("filePath") && param.containsKey("fileName")) {
            String filePath = param.getString("filePath");
            String fileName = param.getString("fileName");
            File file = new File(filePath);
            if (file.exists() == false) {
                file.mkdirs();
            }
            String callbackPath = filePath + "/" + fileName;
            int status = hatomPlayer.startRecord(callbackPath);
            if (callback != null) {
                callback.invoke(status);
            }
        }
    }

    @UniJSMethod
    public void startRecordAndConvert(JSONObject param, UniJSCallback callback) {

        if (param.containsKey("filePath") && param.containsKey("fileName")) {
            String filePath = param.getString("filePath");
            String fileName = param.getString("fileName");
            File file = new File(filePath);
            if (file.exists() == false) {
                file.mkdirs();
            }
            String callbackPath = filePath + "/" + fileName;
            int status = hatomPlayer.startRecordAndConvert(callbackPath);
            if (callback != null) {
                callback.invoke(status);
            }
        }
    }

    @UniJSMethod
    public void stopRecord(UniJSCallback callback) {
        int status = hatomPlayer.stopRecord();
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void enableAudio(Boolean enable, UniJSCallback callback) {
        int status = hatomPlayer.enableAudio(enable);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void openDigitalZoom(JSONObject param, UniJSCallback callback) {

        if (param != null && param.containsKey("originalA")) {

            JSONObject param_originalA = param.getJSONObject("originalA");
            JSONObject param_currentA = param.getJSONObject("currentA");
            // getIntValue yields 0 for absent keys, so {"left":0,"top":0,"right":100,"bottom":50}
            // gives Rect(0,0,100,50), and a missing bottom gives a rect of zero height.
            Rect originalA = new Rect(param_originalA.getIntValue("left"), param_originalA.getIntValue("top"), param_originalA.getIntValue("right"), param_originalA.getIntValue("bottom"));
            Rect currentA = new Rect(param_currentA.getIntValue("left"), param_currentA.getIntValue("top"), param_currentA.getIntValue("right"), param_currentA.getIntValue("bottom"));
            int status = hatomPlayer.openDigitalZoom(
                    originalA,
                    currentA
            );
            if (callback != null) {
                callback.invoke(status);
            }
        }
    }

    @UniJSMethod
    public void closeDigitalZoom(UniJSCallback callback) {
        int status = hatomPlayer.closeDigitalZoom();
        if (callback != null) {
            callback.invoke(status);
        }
    }


    @UniJSMethod
    public void setFishEyeEnable(Boolean enable, UniJSCallback callback) {
        int status = hatomPlayer.setFishEyeEnable(enable);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void setFishEyeMode(int fecMountMode, int fecViewMode, UniJSCallback callback) {
        int status = hatomPlayer.setFishEyeMode(fecMountMode, fecViewMode);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void setOriginalFECParam(float centerX, float centerY, int radiusX, int radiusY) {
        hatomPlayer.setOriginalFECParam(centerX,
                centerY,
                radiusX,
                radiusY);
    }

    @UniJSMethod
    public void handleFishEyeCorrect(JSONObject param, UniJSCallback callback) {

        if (param != null && param.containsKey("isZoom")) {

            boolean isZoom = param.getBoolean("isZoom");
            float zoom = param.getFloat("zoom");
            float zoom3D = param.getFloat("zoom3D");
            float curX = param.getFloat("curX");
            float curY = param.getFloat("curY");

            int status = hatomPlayer.handleFishEyeCorrect(isZoom, zoom,
                    zoom3D,
                    curX,
                    curY);
            if (callback != null) {
                callback.invoke(status);
            }
        }
    }

    @UniJSMethod
    public void playFile(String filePath) {
        hatomPlayer.playFile(filePath);
    }

    @UniJSMethod
    public void getTotalTime(UniJSCallback callback) {
        long time = hatomPlayer.getTotalTime();
        if (callback != null) {
            callback.invoke(time);
        }
    }

    @UniJSMethod
    public void getPlayedTime(UniJSCallback callback) {
        long time = hatomPlayer.getPlayedTime();
        if (callback != null) {
            callback.invoke(time);
        }
    }

    @UniJSMethod
    public void setCurrentFrame(double frame, UniJSCallback callback) {
        int status = hatomPlayer.setCurrentFrame(frame);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void getTotalTraffic(UniJSCallback callback) {
        long traffic = hatomPlayer.getTotalTraffic();
        if (callback != null) {
            callback.invoke(traffic);
        }
    }

    @UniJSMethod
    public void getVersion(UniJSCallback callback) {
        String version = HatomPlayerSDK.getVersion();
        if (callback != null) {
            callback.invoke(version);
        }
    }


    @UniJSMethod
    public void setDecodeThreadNum(int num, UniJSCallback callback) {
        int status = hatomPlayer.setDecodeThreadNum(num);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void getFrameRate(UniJSCallback callback) {
        int frameRate = hatomPlayer.getFrameRate();
        if (callback != null) {
            callback.invoke(frameRate);
        }
    }

    @UniJSMethod
    public void setExpectedFrameRate(int num, UniJSCallback callback) {
        int status = hatomPlayer.setExpectedFrameRate(num);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void ptzControl(int ptz, int start, int speed, UniJSCallback callback) {
        int status = hatomPlayer.ptzControl(ptz, start, speed);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void ptzSelZoom(int x, int y, int width, int height, UniJSCallback callback) {
        int status = hatomPlayer.ptzSelZoom(x, y, width, height);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void ptzPreset(int cmd, int preset, UniJSCallback callback) {
        int status = hatomPlayer.ptzPreset(cmd, preset);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void ptzCruise(int cmd, int route, UniJSCallback callback) {
        int status = hatomPlayer.ptzCruise(cmd, route);
        if (callback != null) {
            callback.invoke(status);
        }
    }

    @UniJSMethod
    public void takeVideoScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SaveImage();
        } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Requires the instance context to be an Activity; the save then resumes in
            // onRequestPermissionsResult if the user grants access.
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        } else {
            SaveImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                // A save starts for each granted storage entry in the result arrays, which is
                // normally one.
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && result == PackageManager.PERMISSION_GRANTED) {
                    SaveImage();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void SaveImage() {
        // Screenshot, decode, MediaStore insert and JPEG write all run on a new thread to keep the
        // UI thread free; the outcome is reported only through fireEventImage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JPEGData data = hatomPlayer.screenshot();
                    // A null JPEGData, or a bitmap that fails to decode, throws here or in
                    // compress and ends up in the catch below.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data.mJpegBuffer, 0, data.mJpegBuffer.length);
                    //创建 ContentValues
                    ContentValues values = new ContentValues();
                    // 执行插入操作
                    Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // 检查 uri 是否有效
                    if (uri == null || TextUtils.isEmpty(uri.toString())) {
                        // quitSafely lets loop return once its queue is empty, so the worker
                        // thread ends after the event.
                        Looper.prepare();
                        fireEventImage(1, "保存失败");
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                        return;
                    }
                    // 获取输出流
                    OutputStream outputStream = getContext().getContentResolver().openOutputStream(uri);
                    // 将 bitmap 写入输出流
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                        // 压缩成功
                        outputStream.close();
                        // Status 0 marks success, and the same Looper pattern as the failure
                        // branch lets the thread end after firing.
                        Looper.prepare();
                        fireEventImage(0, "保存成功");
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    } else {
                        // 压缩失败
                        outputStream.close();
                        // compress returning false is reported as status 1, the same as a failed
                        // insert.
                        Looper.prepare();
                        fireEventImage(1, "保存失败");
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                } catch (Exception e) {
                    // Any failure, such as no screenshot data or a null stream, is printed and
                    // reported as a failed save.
                    e.printStackTrace();
                    // This path fires the failure event without preparing a Looper, because
                    // fireEventImage only posts to the host view.
                    fireEventImage(1, "保存失败");
                }
            }
        }).start();
    }

    private void fireEventImage(int status, String errorCode) {
        // Posting moves the saveImage event onto the UI thread whichever thread calls; status is 0
        // or 1, and errorCode carries the message text rather than a numeric code.
        getHostView().post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("status", status);
                map.put("errorCode", errorCode);
                Map<String, Object> mapEvent = new HashMap<>();
                mapEvent.put("detail", map);
                fireEvent("saveImage", mapEvent);
            }
        });
    }

}
