package com.ralvodex.dchikuniplugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host: plays the part of DCloud's uni-app runtime, under Robolectric, and drives the
 * hik-video component from a calls file, a JSON array of {"method": NAME, "args": [...]}.
 * Run: mvn -B test -Dtest=HikVideoExample -Dcalls=example/calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class HikVideoExample {

    /** The plugin registration, as the runtime reads it from the app's assets. */
    static JSONArray nativePlugins(Context context) throws Exception {
        // The stream is closed even if parsing fails.
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            return JSON.<JSONObject>parseObject(in, JSONObject.class).getJSONArray("nativePlugins");
        }
    }

    /** App start: each registered hooksClass's onCreate gets the Application. */
    static void startApp(Application application) throws Exception {
        // Plugins without hooksClass are skipped.
        for (JSONObject plugin : nativePlugins(application).toJavaList(JSONObject.class)) {
            String hooksClass = plugin.getString("hooksClass");
            if (hooksClass != null) {
                ((UniAppHookProxy) Class.forName(hooksClass).getConstructor().newInstance()).onCreate(application);
            }
        }
    }

    /**
     * Creates the component registered as hik-video on the Activity, shows its host view and gives
     * that a surface, as Android's render thread would. Its events go to {@code events}.
     */
    @SuppressWarnings("unchecked")
    static UniComponent<TextureView> mount(Activity activity, BiConsumer<String, Map<String, Object>> events) throws Exception {
        String componentClass = null;
        for (JSONObject plugin : nativePlugins(activity).toJavaList(JSONObject.class)) {
            for (JSONObject registered : plugin.getJSONArray("plugins").toJavaList(JSONObject.class)) {
                // The last plugin named hik-video wins; componentClass stays null if none is
                // registered.
                if ("hik-video".equals(registered.getString("name"))) {
                    componentClass = registered.getString("class");
                }
            }
        }
        UniSDKInstance instance = new UniSDKInstance(activity);
        // Every event the component sends goes to this listener.
        instance.eventListener = events;
        UniComponent<TextureView> component = (UniComponent<TextureView>) Class.forName(componentClass)
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, null, null);
        TextureView view = component.getHostView();
        activity.setContentView(view);
        SurfaceTexture surface = new SurfaceTexture(0);
        // The surface is set first, so getSurfaceTexture returns the same one the listener is
        // handed.
        view.setSurfaceTexture(surface);
        // Under Robolectric nothing makes the surface available, so the listener is called by
        // hand.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
        return component;
    }

    /**
     * Calls the component's @UniJSMethod of that name, each JSON arg turned into its parameter's
     * type; each UniJSCallback parameter prints what it gets and takes no arg. Then it settles.
     */
    static void call(Object component, String name, JSONArray args, PrintStream out) throws Exception {
        Method method = null;
        // getMethods lists public methods, inherited ones too; the last match of that name wins.
        for (Method candidate : component.getClass().getMethods()) {
            if (candidate.getName().equals(name) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            out.println("no method " + name + ", skipped");
            return;
        }
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            // Callback parameters use up no JSON arg. Missing args become null, which for a
            // primitive parameter makes invoke throw, and that is printed below.
            for (int i = 0, arg = 0; i < types.length; i++) {
                values[i] = types[i] == UniJSCallback.class
                        ? (UniJSCallback) data -> out.println("callback " + name + " " + JSON.toJSONString(data))
                        : arg < args.size() ? args.getObject(arg++, types[i]) : null;
            }
            method.invoke(component, values);
        } catch (Exception e) {
            // invoke wraps the method's own exception, so its cause is printed when there is one.
            out.println("error " + name + " " + (e.getCause() != null ? e.getCause() : e));
        }
        // Runs even after an error, so work already started still finishes.
        settle(before);
    }

    /**
     * Lets the threads started since {@code before} end (or wait, as a Looper does), 10 s at most,
     * then runs what they posted to the UI thread.
     */
    static void settle(Set<Thread> before) throws InterruptedException {
        // One 10 s deadline for all new threads together, not 10 s each.
        long end = System.currentTimeMillis() + 10_000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads that existed before are skipped; a waiting thread, such as an idle Looper,
            // counts as done.
            while (!before.contains(thread) && System.currentTimeMillis() < end
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                Thread.sleep(5);
            }
        }
        // Work posted to the UI thread runs only after the threads have settled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        startApp(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniComponent<TextureView> component = mount(activity,
                (type, params) -> out.println("event " + type + " " + JSON.toJSONString(params, SerializerFeature.WriteMapNullValue)));
        // The default path is relative to the working directory.
        String calls = new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "example/calls.json"))), UTF_8);
        for (JSONObject call : JSON.parseArray(calls, JSONObject.class)) {
            // A call with no "args" gets an empty array.
            JSONArray args = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
            out.println("call " + call.getString("method") + " " + args);
            call(component, call.getString("method"), args, out);
        }
    }
}
