/*
 * Robolectric tests that start the app's hooks, mount the hik-video component through
 * HikVideoExample and then check three things: what reaches the player object, what the JS
 * callbacks receive and which page events fire. @Before mounts a fresh component for each test.
 * Its listener appends every event to events, and callback data go into results in call order. got
 * reads the player's record of only the last arguments per method. Events may be posted from other
 * threads, so awaitEvent idles the main looper until one appears and asserts it fired on the UI
 * thread.
 */
package com.ralvodex.dchikuniplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.HatomPlayerSDK;
import com.hikvision.hatomplayer.PlayCallback.Status;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tunnel.htjc.aeroiot.BuildConfig;
import tunnel.htjc.aeroiot.wxapi.WXEntryActivity;

/** What the plugin and its app do, run through the component as the example host mounts it. */
@RunWith(RobolectricTestRunner.class)
public class HikVideoComponentTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it after, so file tests start from
     * empty folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Each event: its type, its detail and whether it fired on the UI thread. */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Data passed to each UniJSCallback, in call order; tests assert the whole list, so a call
     * that skips its callback shows up as a missing entry.
     */
    private final List<Object> results = new ArrayList<>();
    private Application app;
    private Activity activity;
    private HikVideoComponent component;
    private DefaultHatomPlayer player;

    @Before
    public void mount() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs the registered app-start hooks first, as the runtime does before any page exists.
        HikVideoExample.startApp(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The UI-thread check must happen here, when the event fires, because awaitEvent reads the
        // record later on the test thread.
        component = (HikVideoComponent) HikVideoExample.mount(activity, (type, params) ->
                events.add(new Object[]{type, params.get("detail"), Looper.myLooper() == Looper.getMainLooper()}));
        // Captured once after mount; got keeps reading this reference even after the component
        // replaces or drops its player.
        player = component.hatomPlayer;
    }

    /** Runs the UI thread until an event of that type has fired, 10 s at most, and gives its detail. */
    private Map<?, ?> awaitEvent(String type) throws InterruptedException {
        // Polls every 5 ms; each pass idles the main looper so events posted from worker threads
        // are delivered before the scan.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // events is copy-on-write, so this loop walks a snapshot that neither the remove below
            // nor another thread's add can break.
            for (Object[] event : events) {
                if (event[0].equals(type)) {
                    // Removing the match lets a second await for the same type, as in liveView's
                    // two FINISH checks, wait for a later event.
                    events.remove(event);
                    assertTrue(type + " fired on the UI thread", (Boolean) event[2]);
                    return (Map<?, ?>) event[1];
                }
            }
        }
        throw new AssertionError("no " + type + " event");
    }

    private List<Object> got(String method) {
        // Arguments of the last call only, or null if the method was never called; a second call
        // overwrites the first.
        return player.calls.get(method);
    }

    /**
     * Builds the JS argument the file methods take, with the folder path and the file name as
     * separate keys.
     */
    private static JSONObject file(File folder, String name) {
        JSONObject param = new JSONObject();
        param.put("filePath", folder.getPath());
        param.put("fileName", name);
        return param;
    }

    @Test
    public void appStartInitialisesPlayerSdkWithTheApplication() {
        assertSame(app, HatomPlayerSDK.application);
    }

    @Test
    public void textureViewGetsPlayerAndPlayStatusBecomesEventOnUiThread() throws Exception {
        TextureView view = component.getHostView();
        // mount already delivered a surface, so the player must hold that same SurfaceTexture.
        assertSame(view.getSurfaceTexture(), got("setSurfaceTexture").get(0));
        component.start();
        // No data source was set, so start reports FAILED, carried as the enum ordinal in the
        // event detail.
        Map<?, ?> play = awaitEvent("onPlay");
        assertEquals(Status.FAILED.ordinal(), play.get("status"));
        assertEquals("no data source", play.get("errorCode"));
        // A second surface-available call is expected to build a new player and then bring a
        // FINISH play event.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 1280, 720);
        assertNotSame(player, component.hatomPlayer);
        assertEquals(Status.FINISH.ordinal(), awaitEvent("onPlay").get("status"));
    }

    @Test
    public void liveView() throws Exception {
        // The unknown key must be ignored; only the known fields are checked on the PlayConfig the
        // player receives.
        component.setPlayConfig(JSON.parseObject("{\"hardDecode\":true,\"timeout\":10,\"unknown\":1}"));
        PlayConfig config = (PlayConfig) got("setPlayConfig").get(0);
        assertTrue(config.hardDecode);
        assertEquals(10, config.timeout);
        component.setDataSource("rtsp://localhost/live", null);
        // A null header object is expected to reach the player as an empty map, not null.
        assertEquals(asList("rtsp://localhost/live", Collections.emptyMap()), got("setDataSource"));
        component.setDataSource("rtsp://localhost/live", JSON.parseObject("{\"token\":\"t\"}"));
        // get(1) is the headers argument of the second setDataSource call.
        assertEquals(Collections.singletonMap("token", "t"), got("setDataSource").get(1));
        component.start();
        assertEquals(Status.SUCCESS.ordinal(), awaitEvent("onPlay").get("status"));
        component.changeStream(1, results::add);
        // The JS quality number indexes Quality.values(), so 1 selects the second constant.
        assertEquals(singletonList(Quality.values()[1]), got("changeStream"));
        component.startStream();
        component.stopStream();
        assertTrue(player.calls.containsKey("startStream") && player.calls.containsKey("stopStream"));
        component.stop();
        component.destoryPlayer();
        // destoryPlayer is expected to clear the component's player reference.
        assertNull(component.hatomPlayer);
        // Two FINISH events are expected after stop and destoryPlayer, awaited one after the
        // other.
        assertEquals(Status.FINISH.ordinal(), awaitEvent("onPlay").get("status"));
        assertEquals(Status.FINISH.ordinal(), awaitEvent("onPlay").get("status"));
        // Only changeStream took a callback here, and it received 0, the success code.
        assertEquals(singletonList(0), results);
    }

    @Test
    public void playbackControlAndSpeedRates() {
        component.seekPlayback("2026-12-01T10:00:00.000+08:00");
        component.getOSDTime(results::add);
        // getOSDTime hands the JS callback the seek string parsed to epoch milliseconds.
        assertEquals(1796090400000L, results.get(0));
        component.pause();
        component.resume();
        assertTrue(player.calls.containsKey("pause") && player.calls.containsKey("resume"));
        component.setPlaybackSpeed(0.5f, results::add);
        component.getPlaybackSpeed(results::add);
        // results[2] is the 0.5f that getPlaybackSpeed read back, after results[1], the first
        // set's 0; setting it again must give HALF.
        component.setPlaybackSpeed((Float) results.get(2), results::add);
        assertEquals(PlaybackSpeed.HALF, got("setPlaybackSpeed").get(0));
        // 2.5 matches no PlaybackSpeed rate, so the player is expected to receive NORMAL while the
        // callback still gets 0.
        component.setPlaybackSpeed(2.5f, results::add);
        assertEquals(PlaybackSpeed.NORMAL, got("setPlaybackSpeed").get(0));
        assertEquals(asList(1796090400000L, 0, 0.5f, 0, 0), results);
    }

    @Test
    public void voiceTalk() throws Exception {
        component.setVoiceDataSource("rtsp://localhost/talk", JSON.parseObject("{\"token\":\"t\"}"));
        assertEquals(asList("rtsp://localhost/talk", Collections.singletonMap("token", "t")), got("setVoiceDataSource"));
        component.startVoiceTalk();
        // Voice talk reports through its own onTalk event, apart from onPlay.
        assertEquals(Status.SUCCESS.ordinal(), awaitEvent("onTalk").get("status"));
        component.stopVoiceTalk();
        assertEquals(Status.FINISH.ordinal(), awaitEvent("onTalk").get("status"));
    }

    @Test
    public void snapshotsReachJsAndFilesInNewFolders() throws Exception {
        component.screenshoot(results::add);
        // The first callback gets the JPEGData itself; FF D8 is the JPEG start-of-image marker.
        byte[] jpeg = ((JPEGData) results.get(0)).mJpegBuffer;
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The folder does not exist yet, so the component must create it before writing the
        // snapshot.
        File folder = new File(tmp.getRoot(), "new/shots");
        component.screenshootThumbnail(file(folder, "a.jpg"), results::add);
        assertArrayEquals(jpeg, Files.readAllBytes(new File(folder, "a.jpg").toPath()));
        JSONObject noName = file(folder, "b.jpg");
        noName.remove("fileName");
        // With no fileName the call is expected to skip its callback, so results stays at two
        // entries.
        component.screenshootThumbnail(noName, results::add);
        assertEquals(2, results.size());
        assertEquals(0, results.get(1));
    }

    @Test
    public void recordingCreatesFilesInNewFolders() {
        File folder = new File(tmp.getRoot(), "new/records");
        component.startRecord(file(folder, "r.mp4"), results::add);
        component.startRecordAndConvert(file(folder, "c.mp4"), results::add);
        component.stopRecord(results::add);
        assertTrue(new File(folder, "r.mp4").exists() && new File(folder, "c.mp4").exists());
        // startRecordAndConvert receives the folder and the file name joined as one path.
        assertEquals(singletonList(new File(folder, "c.mp4").getPath()), got("startRecordAndConvert"));
        assertTrue(player.calls.containsKey("stopRecord"));
        JSONObject noName = file(new File(tmp.getRoot(), "none"), "x.mp4");
        noName.remove("fileName");
        // Without fileName, startRecord must neither call back nor create the file, so results
        // keeps its three earlier 0s.
        component.startRecord(noName, results::add);
        assertEquals(asList(0, 0, 0), results);
        assertFalse(new File(tmp.getRoot(), "none/x.mp4").exists());
    }

    @Test
    public void enableAudio() {
        component.enableAudio(true, results::add);
        assertEquals(singletonList(true), got("enableAudio"));
        assertEquals(singletonList(0), results);
    }

    @Test
    public void digitalZoomRectangles() {
        // Each JS rectangle, keyed left, top, right and bottom, must become a Rect, passed
        // original first and then current.
        component.openDigitalZoom(JSON.parseObject("{\"originalA\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":50},"
                + "\"currentA\":{\"left\":10,\"top\":20,\"right\":60,\"bottom\":40}}"), results::add);
        assertEquals(asList(new Rect(0, 0, 100, 50), new Rect(10, 20, 60, 40)), got("openDigitalZoom"));
        component.closeDigitalZoom(results::add);
        assertTrue(player.calls.containsKey("closeDigitalZoom"));
        assertEquals(asList(0, 0), results);
    }

    @Test
    public void fishEye() {
        component.setFishEyeEnable(true, results::add);
        component.setFishEyeMode(1, 2, results::add);
        // This call takes no callback, so the three 0s in results come from the other three calls.
        component.setOriginalFECParam(0.5f, 0.25f, 100, 90);
        component.handleFishEyeCorrect(JSON.parseObject("{\"isZoom\":true,\"zoom\":1.5,\"zoom3D\":2,\"curX\":0.2,\"curY\":0.3}"), results::add);
        assertEquals(singletonList(true), got("setFishEyeEnable"));
        assertEquals(asList(1, 2), got("setFishEyeMode"));
        assertEquals(asList(0.5f, 0.25f, 100, 90), got("setOriginalFECParam"));
        // JSON numbers reach the player as floats, so zoom3D's 2 becomes 2f.
        assertEquals(asList(true, 1.5f, 2f, 0.2f, 0.3f), got("handleFishEyeCorrect"));
        assertEquals(asList(0, 0, 0), results);
    }

    @Test
    public void localFilePlayback() {
        component.playFile("/sdcard/a.mp4");
        component.setCurrentFrame(0.5, results::add);
        component.getTotalTime(results::add);
        component.getPlayedTime(results::add);
        assertEquals(singletonList("/sdcard/a.mp4"), got("playFile"));
        assertEquals(singletonList(0.5), got("setCurrentFrame"));
        // The first 0 is setCurrentFrame's success code; both times are 0L.
        assertEquals(asList(0, 0L, 0L), results);
    }

    @Test
    public void streamFiguresDecodingAndVersion() {
        component.setExpectedFrameRate(15, results::add);
        component.getFrameRate(results::add);
        component.setDecodeThreadNum(2, results::add);
        component.getTotalTraffic(results::add);
        component.getVersion(results::add);
        assertEquals(singletonList(2), got("setDecodeThreadNum"));
        // getFrameRate answers the 15 just set as the expected rate.
        assertEquals(asList(0, 15, 0, 0L, HatomPlayerSDK.getVersion()), results);
    }

    @Test
    public void ptz() {
        component.ptzControl(21, 0, 4, results::add);
        component.ptzSelZoom(1, 2, 3, 4, results::add);
        component.ptzPreset(8, 1, results::add);
        component.ptzCruise(37, 2, results::add);
        assertEquals(asList(21, 0, 4), got("ptzControl"));
        assertEquals(asList(1, 2, 3, 4), got("ptzSelZoom"));
        assertEquals(asList(8, 1), got("ptzPreset"));
        assertEquals(asList(37, 2), got("ptzCruise"));
        assertEquals(asList(0, 0, 0, 0), results);
    }

    @Test
    public void takeVideoScreenSavesJpegToGallery() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first insert's row, as Robolectric numbers it.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        // Threads alive now, so that any thread the save starts can be told apart below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        component.takeVideoScreen();
        assertEquals(0, awaitEvent("saveImage").get("status"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Joining the new threads ensures the gallery stream is fully written before its
                // bytes are read.
                thread.join(10_000);
                assertFalse("the save thread ends", thread.isAlive());
            }
        }
        assertEquals((byte) 0xD8, saved.toByteArray()[1]);
    }

    @Test
    public void belowApi29AsksForStorageAndSavesOnlyWhenGranted() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK level 28 so the storage-permission path runs; the finally block restores the
        // real value for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            component.takeVideoScreen();
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Below level 29 takeVideoScreen is expected to request write storage with
            // REQUEST_CODE instead of saving at once.
            assertEquals(component.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            // A denial must start no save: settle lets any new thread end and idles the UI thread,
            // and then events must still be empty.
            component.onRequestPermissionsResult(component.REQUEST_CODE, permissions, new int[]{PackageManager.PERMISSION_DENIED});
            HikVideoExample.settle(before);
            assertTrue(events.isEmpty());
            // Granting the same request is expected to carry out the save that was put off.
            component.onRequestPermissionsResult(component.REQUEST_CODE, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(0, awaitEvent("saveImage").get("status"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void weChatCanOpenTheAppsExportedEntryActivity() throws Exception {
        assertEquals(BuildConfig.APPLICATION_ID, app.getPackageName());
        // WXEntryActivity must be exported so that another app can start it.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0).exported);
        // Created without any incoming intent data, the activity is expected to finish itself at
        // once.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
    }
}
