package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.obdaro.android.common.resources.ResourceService;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.radio.StreamingRadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.LocalServer;

/**
 * The host's part that Robolectric leaves to its caller, shared by the tests and the run command
 * (README): it starts the local server, launches the manifest's launcher activity after the
 * Application, creates each Service that the app starts or binds, creates each Activity that the
 * app starts, hands results back to the one that asked, and runs the main looper while the app's
 * own threads work.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static final int PORT = 8089;
    private static LocalServer server;

    /** A started activity, who started it and for which request. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity parent;
        int requestCode;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> external = new ArrayList<>();
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    /** The services that the app binds: the host hands out one instance of each for good. */
    private final Set<String> bound = new HashSet<>();
    /** The last start id handed to each started service. */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    public AppHost() {
        // A fresh process has an empty AsyncTask queue; a task left waiting by an earlier test
        // would otherwise hold the JVM-wide serial queue.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        // A new process also starts with MobileLocalNews's session state unset, which the
        // statics of an earlier test in this JVM would otherwise carry over.
        Object[] fresh = { "currentDetectedLocation", null, "currentCachedZipCode", "-999",
                "inTestMode", false, "finishForRestart", false, "waitForRunIdLatch", new CountDownLatch(1) };
        for (int i = 0; i < fresh.length; i += 2) {
            try {
                Field f = MobileLocalNews.class.getDeclaredField((String) fresh[i]);
                f.setAccessible(true);
                f.set(null, fresh[i + 1]);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        // Nor has it an ORMLite helper: the one an earlier test opened is closed with its database.
        OrmLiteSqliteOpenHelper helper = ReflectionHelpers.getStaticField(OpenHelperManager.class, "helper");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "wasClosed", false);
        for (String kind : new String[] { "generic", "mln", "impression", "admetric", "ugc", "ad", "short", "weather" }) {
            server().requests(kind).clear();
        }
        bindable(ResourceService.class);
        bindable(ContentService.class);
        bindable(StreamingRadioService.class);
        bound.addAll(services.keySet());
    }

    public static LocalServer server() {
        if (server == null) {
            server = LocalServer.start(PORT);
            // The tester sign-in names its own host; the JVM sends it to the local server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(PORT));
        }
        return server;
    }

    public static void stopServer() {
        server().stop();
        server = null;
    }

    private void bindable(Class<? extends Service> cls) {
        Intent i = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i,
                new ComponentName(app, cls), service(cls).onBind(i));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls.getName());
        if (s == null) {
            s = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
            services.put(cls.getName(), s);
        }
        return (T) s;
    }

    /** Whether a service of the class is created and not yet destroyed. */
    public boolean running(Class<? extends Service> cls) {
        return services.containsKey(cls.getName());
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
    }

    public <T extends Activity> T start(Class<T> cls, Intent extras) {
        Intent i = new Intent(app, cls);
        if (extras != null) {
            i.putExtras(extras);
        }
        return cls.cast(start(i, top(), -1));
    }

    private Activity start(Intent intent, Activity parent, int requestCode) {
        Entry e = new Entry();
        e.parent = parent;
        e.requestCode = requestCode;
        try {
            e.controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        stack.add(e);
        e.controller.setup();
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.stop();
        }
        return e.controller.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** One turn of the host: the main looper runs for 20 ms, then started parts are created. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication sa = shadowOf(app);
        Intent si;
        while ((si = sa.getNextStartedService()) != null) {
            try {
                lastStartIds.put(si.getComponent().getClassName(), ++startId);
                service(Class.forName(si.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(si, 0, startId);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
        }
        // A started service that has stopped itself, with no start id or its latest one, is
        // destroyed; the next start creates it anew.
        services.values().removeIf(s -> {
            ShadowService ss = shadowOf(s);
            String name = s.getClass().getName();
            boolean stopped = !bound.contains(name) && ss.isStoppedBySelf()
                    && (ss.getStopSelfId() == 0 || ss.getStopSelfId() == lastStartIds.getOrDefault(name, 0));
            if (stopped) {
                s.onDestroy();
            }
            return stopped;
        });
        IntentForResult r;
        while ((r = sa.getNextStartedActivityForResult()) != null) {
            ComponentName c = r.intent.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                start(r.intent, top(), r.requestCode);
            } else {
                external.add(r.intent);
            }
        }
        Activity resumed = top();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            stack.remove(i);
            if (a == resumed) {
                e.controller.pause();
            }
            e.controller.stop().destroy();
            if (e.requestCode >= 0 && e.parent != null && !e.parent.isFinishing()) {
                shadowOf(e.parent).callOnActivityResult(e.requestCode,
                        shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
        }
        // The activity that comes to the top is resumed; a finishing one never is, as it is gone.
        if (top() != resumed && top() != null) {
            stack.get(stack.size() - 1).controller.start().resume();
        }
    }

    /** Steps until the condition holds; false after the timeout. */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                return false;
            }
        }
        return true;
    }

    /** Steps until an activity of the class is on top, and returns it. */
    public <T extends Activity> T until(Class<T> cls) {
        if (!until(() -> cls.isInstance(top()), 180000)) {
            throw new AssertionError("no " + cls.getSimpleName() + " on top, but " + top());
        }
        return cls.cast(top());
    }

    /** The visible texts and views of a view tree, one line each. */
    public static String describe(View v) {
        StringBuilder sb = new StringBuilder();
        describe(v, "", sb);
        return sb.toString();
    }

    private static void describe(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof ViewGroup) {
            if (!id.isEmpty()) {
                sb.append(indent).append(v.getClass().getSimpleName()).append(id).append('\n');
                indent += "  ";
            }
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), indent, sb);
            }
        } else {
            sb.append(indent).append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
    }

    /** Prints what the screen shows and saves it as a PNG where native graphics runs. */
    public void show(String name) {
        Activity a = top();
        View root = a.getWindow().getDecorView();
        System.out.println("=== " + name + ": " + a.getClass().getSimpleName());
        System.out.print(describe(root));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("--- dialog");
            System.out.print(describe(d.getWindow().getDecorView()));
        }
        try {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File f = new File("target/screens/" + name + ".png");
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(saved " + f + ")");
        } catch (Exception | LinkageError ex) {
            System.out.println("(no picture: " + ex + ")");
        }
    }

    /** Starts the app and steps through the loading screen, closing any app-open ad, to the front page. */
    public FrontPageActivity frontPage() {
        launch();
        return toFrontPage();
    }

    public FrontPageActivity toFrontPage() {
        until(() -> {
            if (top() instanceof AppOpenAdActivity && !top().isFinishing()) {
                top().findViewById(R.id.close).performClick();
            }
            return top() instanceof FrontPageActivity;
        }, 180000);
        return until(FrontPageActivity.class);
    }

    /** The run command: the app from its launcher to the front page, as a user starts it. */
    @Test
    public void run() {
        launch();
        until(() -> false, 300);
        show("loading");
        until(() -> top() instanceof AppOpenAdActivity || top() instanceof FrontPageActivity, 180000);
        if (top() instanceof AppOpenAdActivity) {
            until(() -> false, 500);
            show("app-open-ad");
        }
        toFrontPage();
        until(() -> false, 3000);
        show("frontpage");
    }
}
