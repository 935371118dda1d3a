package com.weather.forecast.weatherchannel;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.Location.Location;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * The host's part of running the app under Robolectric, as a device does it: the backend server,
 * the manifest's start-up provider, the main looper running in step with the clock, activities
 * the app starts being started, and what a screen shows.
 */
public final class AppHost {
    private static BackendServer server;
    private static ActivityController<? extends Activity> current;
    private static final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();

    private AppHost() {
    }

    /** Starts the backend once and points the app at it; starts the manifest's providers. */
    public static BackendServer start() throws Exception {
        if (server == null) {
            server = BackendServer.start();
        }
        System.setProperty("weather.server", server.url());
        // Each test runs as a new process would: the start-up provider sets WorkManager up anew,
        // for this test's application, instead of keeping the instance of an earlier test.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class,
                "com.weather.forecast.weatherchannel.androidx-startup");
        setOnline(true);
        current = null;
        below.clear();
        JobQueue.work.clear();
        deliverWidgetBroadcastsByName();
        return server;
    }

    /**
     * A device delivers a broadcast that names its receiver to that receiver alone; Robolectric
     * also gives it to every manifest receiver whose filter takes the action, so each widget
     * provider would draw the others' widgets. The providers keep their place, matched by name only.
     */
    private static void deliverWidgetBroadcastsByName() {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(Shadows.shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.getBroadcastReceiver() instanceof AppWidgetProvider && wrapper.getIntentFilter().countActions() > 0) {
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
                app.registerReceiver(wrapper.getBroadcastReceiver(), new IntentFilter(), Context.RECEIVER_EXPORTED);
            }
        }
    }

    /**
     * The device's job scheduler as JobIntentService uses it: it keeps the work given with each
     * job, which runJobs then runs. Tests that need it name it in @Config(shadows = ...).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Object[]{job, item.getIntent()});
            return super.enqueue(job, item);
        }
    }

    /**
     * Runs the queued JobIntentService work as the platform's job engine does: each item in the
     * job's service, on a background thread, while the main looper runs (its clock ten times
     * faster than real time); the service is destroyed when its work is done.
     */
    @SuppressWarnings("unchecked")
    public static void runJobs() throws Exception {
        while (!JobQueue.work.isEmpty()) {
            Object[] next = JobQueue.work.remove(0);
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(((JobInfo) next[0]).getService().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type).create();
            Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service.get(), "onHandleWork",
                    ReflectionHelpers.ClassParameter.from(Intent.class, next[1])));
            worker.start();
            while (worker.isAlive()) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            service.destroy();
        }
    }

    /**
     * Runs the enqueued work of that unique name now, as WorkManager's scheduler does when its
     * time has come, and waits until the worker has run.
     */
    public static void runWork(String uniqueName) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        WorkInfo work = null;
        for (WorkInfo info : workManager.getWorkInfosForUniqueWork(uniqueName).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) work = info;
        }
        if (work == null) throw new IllegalStateException("No work enqueued as " + uniqueName);
        String id = work.getId().toString();
        CountDownLatch done = new CountDownLatch(1);
        ExecutionListener listener = (workId, reschedule) -> {
            if (workId.getWorkSpecId().equals(id)) done.countDown();
        };
        workManager.getProcessor().addExecutionListener(listener);
        // Its initial delay or period has passed.
        workManager.getWorkTaskExecutor().executeOnTaskThread(() -> {
            WorkSpec spec = workManager.getWorkDatabase().workSpecDao().getWorkSpec(id);
            workManager.getWorkDatabase().workSpecDao().setLastEnqueuedTime(id,
                    System.currentTimeMillis() - spec.initialDelay - spec.intervalDuration);
        });
        workManager.startWork(new StartStopToken(new WorkGenerationalId(id, work.getGeneration())));
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException(uniqueName + " did not run");
        }
        workManager.getProcessor().removeExecutionListener(listener);
        settle(100);
    }

    /** Connects the device to a network with internet (as a phone on Wi-Fi), or takes it off. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = Shadows.shadowOf(cm);
        if (online) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            shadow.setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        } else {
            shadow.setActiveNetworkInfo(null);
            shadow.setDefaultNetworkActive(false);
        }
    }

    /** A place as the app saves it: a name and its coordinates. */
    public static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Lets the app run for about ms: the main looper follows the clock while network and background threads work. */
    public static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Starts an activity as the launcher does, then follows the activities the app starts itself. */
    public static Activity launch(Intent intent, long settleMs) throws Exception {
        current = Robolectric.buildActivity(activityClass(intent), intent).setup();
        below.clear();
        return follow(settleMs);
    }

    /** Lets the app run, starting each activity it asks for; returns the one in front. */
    public static Activity follow(long settleMs) throws Exception {
        settle(settleMs);
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                continue;
            }
            ActivityController<? extends Activity> previous = current;
            current = Robolectric.buildActivity(activityClass(next), next).setup();
            if (previous != null) {
                if (previous.get().isFinishing()) previous.pause().stop().destroy();
                else below.push(previous.pause().stop());
            }
            settle(settleMs);
        }
        return current == null ? null : current.get();
    }

    /**
     * Once the screen in front has finished, takes it away as Android does: its result goes to the
     * screen below, which comes to the front again; then follows the app as follow does.
     */
    public static Activity back(long settleMs) throws Exception {
        Activity done = current.get();
        ActivityController<? extends Activity> next = below.pop();
        current.pause();
        next.restart();
        Shadows.shadowOf(next.get()).receiveResult(done.getIntent(),
                Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
        next.resume();
        current.stop().destroy();
        current = next;
        return follow(settleMs);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Taps the view with that id name on the screen in front (its dialog first). */
    public static void tap(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                ? dialog.findViewById(id) : activity.findViewById(id);
        if (view == null) throw new IllegalArgumentException("No view " + idName + " on " + activity);
        view.performClick();
    }

    /** The title and the texts of the visible views, a line each; a showing dialog after them. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.append(text.toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window, and a showing dialog over it, into a PNG. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Points the app at a server that answers as the backend does, each reply held back by
     * delayMs; stop it with server.stop(0) and point the app back with start's server.url().
     */
    public static HttpServer slowServer(long delayMs) throws Exception {
        HttpServer slow = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            HttpURLConnection backend = (HttpURLConnection)
                    new URL(server.url() + exchange.getRequestURI()).openConnection();
            int status = backend.getResponseCode();
            byte[] body;
            try (InputStream in = status < 400 ? backend.getInputStream() : backend.getErrorStream()) {
                body = in.readAllBytes();
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        System.setProperty("weather.server", "http://127.0.0.1:" + slow.getAddress().getPort());
        return slow;
    }
}
