/*
 * Runs the plug-in modules inside Robolectric the way a uni-app host would. start builds a page
 * Activity and its WXSDKInstance, starts a looper thread for methods not marked for the UI thread,
 * runs the Sunmi proxy's app-start hook and drains the main looper. run then sends each object of
 * the JSON array to step, which turns it into a wait, a module call, an opened native page, a
 * broadcast or an attached device. call makes each module once and caches it, fills callback
 * parameters with PrintingCallback objects that print and record every answer in answers, then
 * drains the looper, grants any new permission request and prints new speech. start must come
 * first, because call and open use the page, instance and thread it sets up.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import com.example.athree_SunmiPrinter.SunmiPrinterModule;
import com.example.athree_SunmiPrinter.SunmiPrinterProxy;
import com.example.uniplugin_six_tts.SixUniTts;
import com.meldanix.uniplugin.UsbPrinterModule;
import com.mividex.esyunboxmodule.EsYunBoxModule;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.zalvalio.uhplugin.netprint.NetPrint;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does the host's part for the plug-ins: a page Activity with its WXSDKInstance, the app-start hook,
 * then the calls of the JSON file named by -Dcalls. Run: mvn -q test -Dtest=PluginHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    /**
     * Modules that call can create; a step's module name is matched against each class's simple
     * name, e.g. "NetPrint" or "EsYunBoxModule".
     */
    private static final List<Class<? extends WXModule>> MODULES = Arrays.asList(SunmiPrinterModule.class,
            SixUniTts.class, UsbPrinterModule.class, NetPrint.class, EsYunBoxModule.class);

    /**
     * One instance per module name, made on first use and reused by later calls, so a module keeps
     * its state across steps.
     */
    private final Map<String, WXModule> modules = new HashMap<>();
    /** Every callback invocation, as printed. */
    public final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Opened pages start from this Activity, and its permission requests are answered after each
     * call.
     */
    public Activity page;
    /**
     * Set as mWXSDKInstance, and as mUniSDKInstance for UniModule subclasses, on every module that
     * module() creates.
     */
    private WXSDKInstance instance;
    /**
     * Handler on the "JSThread" looper; methods whose annotation has uiThread false run here while
     * the test thread waits.
     */
    private Handler jsThread;
    /**
     * The request answered last, so a request the shadow still reports is not answered a second
     * time.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Engine whose spoken texts are being printed; spokenCount counts how many of its texts were
     * printed already.
     */
    private TextToSpeech speaking;
    private int spokenCount;

    /** The host's callback into the page: each invocation is printed, from any thread. */
    public class PrintingCallback implements JSCallback, UniJSCallback {
        /**
         * "Module.method" label put in front of each printed answer.
         */
        private final String name;

        public PrintingCallback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            // MapSortField sorts map keys, so the text does not depend on map order, e.g.
            // "NetPrint.plus -> {"code":1,"result":5}".
            String line = name + " -> " + JSON.toJSONString(data, SerializerFeature.MapSortField);
            System.out.println(line);
            // answers is a CopyOnWriteArrayList, so callbacks on the JS thread or module threads
            // can add while the test thread reads.
            answers.add(line);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Keep-alive answers are printed and recorded in the same way as single answers.
            invoke(data);
        }
    }

    @Test
    public void run() throws Exception {
        start();
        // The file named by the calls system property is read as UTF-8 and parsed as a JSON array;
        // each element must be an object or the cast below fails.
        String calls = new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8);
        for (Object step : JSON.parseArray(calls)) {
            step((JSONObject) step);
        }
    }

    public void start() {
        // setup takes the Activity through create, start and resume, so it can start other
        // Activities and request permissions.
        page = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(page);
        // Calls marked uiThread=false get their own thread, apart from the Robolectric main looper
        // the test thread drives.
        HandlerThread thread = new HandlerThread("JSThread");
        thread.start();
        jsThread = new Handler(thread.getLooper());
        // The app-start hook runs once with the application, before any module call.
        new SunmiPrinterProxy().onCreate(RuntimeEnvironment.getApplication());
        // Runs whatever the hook posted to the main looper.
        idle(0);
    }

    private void step(JSONObject step) throws Exception {
        // Keys are checked in this order and only the first found counts; an object with none of
        // them is skipped with no output.
        if (step.containsKey("wait")) {
            idle(step.getLongValue("wait"));
        } else if (step.containsKey("module")) {
            call(step.getString("module"), step.getString("method"), step.getJSONArray("args"));
        } else if (step.containsKey("open")) {
            open(step.getString("open"));
        } else if (step.containsKey("broadcast")) {
            // The broadcast is sent to the application, and idle(0) then delivers it to the
            // receivers registered with it.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(step.getString("broadcast")));
            idle(0);
        } else if (step.containsKey("attach")) {
            attach(step);
            idle(0);
        }
    }

    /** Attaches a device stand-in of stubs/devices. */
    private void attach(JSONObject step) throws Exception {
        // A device name not listed here throws, which ends run.
        switch (step.getString("attach")) {
            case "netPrinter":
                NetPrinterStandIn.start();
                break;
            case "usbPrinter":
                UsbPrinterStandIn.attach(step.getBooleanValue("permission"));
                break;
            case "yunBox":
                YunBoxStandIn.attach(step.getString("name"), step.getString("address"));
                break;
            default:
                throw new IllegalArgumentException("no such device: " + step.getString("attach"));
        }
    }

    /** Lets the main looper and the other threads run for ms milliseconds. */
    public void idle(long ms) {
        // The paused main looper's clock follows real time, capped at ms, while other threads run
        // freely during the sleeps.
        long start = System.currentTimeMillis();
        long done = 0;
        do {
            try {
                // With ms=0 the loop runs once with no sleep and idles for 0 ms, running only
                // tasks already due; with ms=25 passes sleep 10 ms, so done goes about 10, 20, 25
                // and the loop ends.
                Thread.sleep(ms > 0 ? 10 : 0);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on, since it ends on elapsed
                // time.
                Thread.currentThread().interrupt();
            }
            // Each pass advances the looper only by the new slice, elapsed minus done, so the
            // total never passes ms.
            long elapsed = Math.min(ms, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - done));
            done = elapsed;
        } while (done < ms);
    }

    /**
     * Returns the cached module, or builds the MODULES class whose simple name equals name with
     * its no-arg constructor, wires it to the page instance and caches it.
     */
    private WXModule module(String name) throws Exception {
        WXModule module = modules.get(name);
        if (module == null) {
            // The loop does not stop at a match; with simple names distinct, at most one class
            // matches.
            for (Class<? extends WXModule> type : MODULES) {
                if (type.getSimpleName().equals(name)) {
                    module = type.getDeclaredConstructor().newInstance();
                }
            }
            // The module is wired to the page instance before its first method call, as the host
            // does.
            module.mWXSDKInstance = instance;
            if (module instanceof UniModule) {
                ((UniModule) module).mUniSDKInstance = instance;
            }
            modules.put(name, module);
        }
        return module;
    }

    /** Calls a @UniJSMethod or @JSMethod method as the host does; returns what the method returns. */
    public Object call(String moduleName, String methodName, JSONArray args) throws Exception {
        WXModule module = module(moduleName);
        Method method = null;
        // Only public methods with this name and a UniJSMethod or JSMethod annotation count; if
        // several do, the last one getMethods returns is used.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && (m.isAnnotationPresent(UniJSMethod.class) || m.isAnnotationPresent(JSMethod.class))) {
                method = m;
            }
        }
        String name = moduleName + "." + methodName;
        List<Object> values = new ArrayList<>();
        int next = 0;
        // JS args are matched in order to the non-callback parameters; each callback parameter
        // gets its own PrintingCallback and uses up no arg.
        for (Class<?> type : method.getParameterTypes()) {
            if (type == JSCallback.class || type == UniJSCallback.class) {
                values.add(new PrintingCallback(name));
            } else {
                // Args that run out become null, e.g. a (String, JSCallback) method called with []
                // gets null and a callback.
                Object arg = args != null && next < args.size() ? args.get(next) : null;
                next++;
                // TypeUtils.cast converts the JSON value to the parameter type, e.g. a JSONObject
                // to a map or bean, or an Integer to int.
                values.add(TypeUtils.cast(arg, type, ParserConfig.getGlobalInstance()));
            }
        }
        UniJSMethod uni = method.getAnnotation(UniJSMethod.class);
        JSMethod weex = method.getAnnotation(JSMethod.class);
        // The thread comes from whichever annotation is present, UniJSMethod checked first.
        boolean uiThread = uni != null ? uni.uiThread() : weex.uiThread();
        // UI-thread methods run directly on the test thread, which Robolectric treats as the main
        // thread; others are posted to jsThread and awaited.
        Object result = uiThread ? method.invoke(module, values.toArray()) : onJsThread(method, module, values.toArray());
        // Only non-void methods get a line, e.g. "EsYunBoxModule.connect returned true".
        if (method.getReturnType() != void.class) {
            System.out.println(name + " returned " + JSON.toJSONString(result));
        }
        // Work the method posted to the main looper runs before permissions and speech are
        // checked.
        idle(0);
        answerPermissions(module);
        if (module instanceof SixUniTts) {
            speechEngine(methodName);
        }
        return result;
    }

    /**
     * Blocks until the method has run on jsThread; the result or exception comes back through
     * one-element arrays, and the latch's countDown before await makes those writes visible here.
     */
    private Object onJsThread(Method method, Object module, Object[] values) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        // An exception thrown by the module method arrives as the InvocationTargetException from
        // invoke and is rethrown on the test thread.
        jsThread.post(() -> {
            try {
                result[0] = method.invoke(module, values);
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        done.await();
        if (failure[0] != null) {
            throw failure[0];
        }
        return result[0];
    }

    /**
     * The phone's speech engine: it finishes starting after initSixUniTts, with Chinese available as on a
     * Chinese phone, and the texts it speaks are printed.
     */
    private void speechEngine(String methodName) {
        // The most recently created engine; after initSixUniTts that is the one the module just
        // made.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only after initSixUniTts: Locale.CHINA is made available before onInit(SUCCESS) is
        // delivered, so a language check in the listener sees it.
        if (methodName.equals("initSixUniTts")) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        // A new engine restarts the count, so its texts print from the first.
        if (engine != speaking) {
            speaking = engine;
            spokenCount = 0;
        }
        List<String> spoken = shadowOf(engine).getSpokenTextList();
        // Only texts spoken since the last check print, e.g. with 2 printed before and 3 now, only
        // the third.
        for (String text : spoken.subList(spokenCount, spoken.size())) {
            System.out.println("TextToSpeech spoke: " + text);
        }
        spokenCount = spoken.size();
    }

    /** A user who allows every permission answers the page's request; the host hands on the result. */
    private void answerPermissions(WXModule module) {
        // The shadow keeps only the last request; comparing it by identity with answered skips one
        // already handled.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        // Granting at the application level as well means later permission checks see the
        // permissions as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Every requested permission answers PERMISSION_GRANTED, and the result goes to the module
        // that was just called.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Opens a native page from the page Activity, taps the view it shows and prints its result. */
    public Activity open(String className) throws Exception {
        // A class name that is not an Activity subclass throws ClassCastException here.
        Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
        // The shadow records the started intent instead of launching; NetPrint.REQUEST_CODE is the
        // request code used.
        page.startActivityForResult(new Intent(page, type), NetPrint.REQUEST_CODE);
        Intent intent = shadowOf(page).getNextStartedActivity();
        // The opened Activity is built from the recorded intent, so it gets the same component and
        // extras.
        Activity opened = Robolectric.buildActivity(type, intent).setup().get();
        View view = opened.findViewById(android.R.id.content);
        // Goes down first children from the content root until a view with a click listener or a
        // view that is not a group; that view gets the tap.
        while (!view.hasOnClickListeners() && view instanceof ViewGroup) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        view.performClick();
        // Result extras are copied into a map so they print as JSON; with no result intent the map
        // stays empty.
        Intent data = shadowOf(opened).getResultIntent();
        Bundle extras = data == null ? null : data.getExtras();
        Map<String, Object> shown = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                shown.put(key, extras.get(key));
            }
        }
        System.out.println(type.getSimpleName() + " result " + shadowOf(opened).getResultCode()
                + " " + JSON.toJSONString(shown) + (opened.isFinishing() ? " (finished)" : ""));
        return opened;
    }
}
