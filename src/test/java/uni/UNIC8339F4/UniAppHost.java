package uni.UNIC8339F4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.annotation.JSMethod;

import host.ShadowPrintSpooler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import net.posprinter.service.PrinterConnectionService;
import net.printer.printdemo.PrinterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Example host: plays the uni-app runtime's part for both modules, under Robolectric. It reads the
 * plugin registration file, creates each module once, then runs calls given as JSON, each
 * [module, method, args...], and prints what the modules answer and what the system is asked.
 *
 * mvn -q test -Dtest=UniAppHost -Dcalls='[["xysdk","init"],["xysdk","connectWifi",{"ip":"127.0.0.1"}]]'
 *
 * It is no test: surefire runs it only when it is named. The tests use it as their host.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private static final long QUIET_MS = 300;
    private static final long WAIT_MS = 5000;

    /** Each value the modules handed to a callback, in order. */
    public final List<Object> answers = new CopyOnWriteArrayList<>();
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    /** The app's own screens that the modules launched, in order. */
    public final List<Activity> launched = new CopyOnWriteArrayList<>();
    /** The screens the modules opened that are not this app's: settings and system dialogs. */
    public final List<Intent> opened = new CopyOnWriteArrayList<>();
    public Activity activity;
    /** The printer connection service's binder, as the system hands it to bindService. */
    public IBinder printerService;
    private ShadowActivity.PermissionsRequest lastPermissionRequest;
    private int jobsShown;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            System.out.println("Give the calls: -Dcalls='[[\"module\",\"method\",args...],...]'");
            return;
        }
        start();
        for (Object call : JSON.parseArray(calls)) {
            JSONArray parts = (JSONArray) call;
            call(parts.getString(0), parts.getString(1), parts.subList(2, parts.size()).toArray());
        }
    }

    /** Starts the page, as a fresh app: its Activity, the system's services, and the registered modules. */
    public void start() throws Exception {
        Field printerUtil = PrinterUtil.class.getDeclaredField("instance");
        printerUtil.setAccessible(true);
        printerUtil.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPrintSpooler.reset();
        ShadowEnvironment.addExternalDir(new File(activity.getFilesDir(), "sdcard").getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        printerService = Robolectric.setupService(PrinterConnectionService.class).onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, PrinterConnectionService.class), printerService);
        UniSDKInstance instance = new UniSDKInstance(activity);
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : registration.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject entry = (JSONObject) plugin;
                    if (!"module".equals(entry.getString("type"))) continue;
                    UniModule module = (UniModule) Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = instance;
                    module.mWXSDKInstance = instance;
                    modules.put(entry.getString("name"), module);
                }
            }
        }
    }

    /** Calls a module's method as JavaScript would, then does the system's part. */
    public void call(String moduleName, String methodName, Object... args) throws Exception {
        System.out.println("> " + moduleName + "." + methodName + JSON.toJSONString(args));
        UniModule module = modules.get(moduleName);
        if (module == null) {
            System.out.println("unknown module: " + moduleName);
            return;
        }
        Method method = find(module, methodName);
        if (method == null) {
            System.out.println("unknown method: " + moduleName + "." + methodName);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] params = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                params[i] = new PrintingCallback();
            } else {
                Object arg = next < args.length ? args[next++] : null;
                params[i] = TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
            }
        }
        method.invoke(module, params);
        settle();
    }

    private static Method find(UniModule module, String name) {
        boolean forwarded = name.equals("onActivityResult") || name.equals("onRequestPermissionsResult");
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && (forwarded
                    || method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class))) {
                return method;
            }
        }
        return null;
    }

    /**
     * The system's part after a call: runs the main looper, launches what the module started,
     * shows what it asked for, and waits a bounded time for answers from background work.
     */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        long quietSince = System.currentTimeMillis();
        int seen = answers.size();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < QUIET_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    System.out.println("system: launches " + started.getComponent().getClassName());
                    launched.add(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup().get());
                } else {
                    opened.add(started);
                    System.out.println("system: opens " + started.getAction() + " " + started.getDataString());
                }
                quietSince = System.currentTimeMillis();
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != lastPermissionRequest) {
                lastPermissionRequest = request;
                System.out.println("system: asks the user for " + String.join(",", request.requestedPermissions)
                        + " (request " + request.requestCode + ")");
            }
            List<ShadowPrintSpooler.Job> jobs = ShadowPrintSpooler.getJobs();
            for (; jobsShown < jobs.size(); jobsShown++) {
                ShadowPrintSpooler.Job job = jobs.get(jobsShown);
                System.out.println("spooler: job \"" + job.name + "\" " + job.file + " (" + job.file.length() + " bytes)");
            }
            if (answers.size() != seen) {
                seen = answers.size();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    /** Waits, a bounded time, until the modules have answered that many times in all. */
    public void awaitAnswers(int count) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (answers.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** An answer as JSON: a Result object, or a string holding JSON. */
    public JSONObject result(int index) {
        Object answer = answers.get(index);
        return answer instanceof String ? JSON.parseObject((String) answer) : (JSONObject) JSON.toJSON(answer);
    }

    /**
     * The callback the runtime gives a module: it hands each value back and prints it. As in the
     * runtime, invoke is its last answer, and what comes after it is dropped.
     */
    public class PrintingCallback implements UniJSCallback {
        private volatile boolean released;

        @Override
        public void invoke(Object data) {
            if (released) {
                System.out.println("< dropped, the callback was released: " + JSON.toJSONString(data));
                return;
            }
            released = true;
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(JSON.toJSON(data));
            System.out.println("< " + JSON.toJSONString(data));
        }
    }
}
