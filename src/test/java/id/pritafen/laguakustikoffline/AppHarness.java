/*
 * Stands in for the Android system around the app in Robolectric tests. The constructor clears
 * LocalBroadcastManager's singleton, routes AsyncTasks through a counting executor, gives every
 * MediaPlayer source a 10 s duration, and registers binders for the bound services. Services are
 * created lazily and kept by class name. settle() loops through four steps: idle the main looper,
 * pass queued started intents to onStartCommand, wait for each IntentService worker to drain, and
 * wait while AsyncTasks run. It stops when everything is quiet, or fails after 20 s.
 */
package id.pritafen.laguakustikoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part for the app under Robolectric: creates the app's services, registers the
 * bound ones' binders, hands every started intent to its service's onStartCommand and waits for
 * the background work (IntentService threads, AsyncTasks) that follows.
 */
public class AppHarness {
    /**
     * Services reached through bindService. Their started intents without an action are bind side
     * effects and are not delivered as starts.
     */
    static final List<Class<? extends Service>> BOUND =
            Arrays.asList(AudioService.class, AudioCacheService.class);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class for the life of the harness. Repeated starts and binds
     * all reach that same instance.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * AsyncTasks handed to the overridden executor and not yet finished. settle() keeps looping
     * while this is above zero.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Incremented before each delivery, so start ids run 1, 2, 3 and so on.
     */
    private int startId;

    public AppHarness() {
        // LocalBroadcastManager's instance is static and would keep the receivers of the screens
        // an earlier test left running.
        try {
            Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            // The field is static, so the receiver object is null.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // AsyncTasks are counted from execute() to their end, so settle() can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            // Runs on the real pool thread. The decrement in finally happens even when the task
            // throws, so settle never waits on a task that died.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // Every bundled track plays for 10 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Robolectric tells binds apart by the intent's action and component, as the screens
        // send them.
        for (String action : new String[]{null, "id.pritafen.laguakustikoffline.audio.action.START",
                "id.pritafen.laguakustikoffline.audio.action.PLAY"}) {
            // Three actions for each of the two classes give six registrations, because a bind
            // intent that matches none would get no binder. service(c) creates the service here,
            // so its binder exists before any screen binds.
            for (Class<? extends Service> c : BOUND) {
                Intent intent = new Intent(action, null, app, c);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, c), service(c).onBind(intent));
            }
        }
    }

    /** The running instance of a service, created on first use. */
    public <T extends Service> T service(Class<T> c) {
        Service s = services.get(c.getName());
        if (s == null) {
            // create() runs onCreate. The harness never destroys the service; tests call onDestroy
            // themselves.
            s = Robolectric.buildService(c).create().get();
            services.put(c.getName(), s);
        }
        return c.cast(s);
    }

    /** Starts a launcher screen the way the launcher does and lets it settle. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screen.getName());
        // setup() drives the activity through create, start and resume to visible. settle then
        // lets the screen's binds, starts and tasks finish.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** The activities the manifest lists as launcher entries. */
    public List<ResolveInfo> launcherEntries() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Flags 0 return every launcher activity the manifest declares for the app's package.
        return app.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * Runs the main looper, delivers started intents and waits for background threads, until
     * nothing is left to do.
     */
    public void settle() {
        // Wall-clock limit of 20 s, because each pass may block on workers or sleep.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // Delivering intents can queue more looper work and tasks, so a pass that delivered
            // anything counts as busy and loops again.
            boolean busy = deliverStartedIntents();
            for (Service s : services.values()) {
                if (s instanceof IntentService) {
                    // The worker may be inside onHandleIntent with an empty queue: a message
                    // posted behind it runs only when it is done.
                    CountDownLatch done = new CountDownLatch(1);
                    // post returns false once the worker's looper has quit, and then there is
                    // nothing to wait for.
                    if (new Handler(serviceLooper((IntentService) s)).post(done::countDown)) {
                        await(done);
                    }
                }
            }
            if (runningTasks.get() > 0) {
                busy = true;
                // Polls every 20 ms. Task results post back to the main looper and are run by the
                // next pass.
                sleep(20);
            }
            // Returns only after a pass that delivered nothing, had no running task and left the
            // main looper idle.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private boolean deliverStartedIntents() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                // Intents without a component cannot be mapped to a class and are dropped.
                continue;
            }
            // A bind with BIND_AUTO_CREATE is listed as a start without the action; it only creates.
            boolean bound = false;
            for (Class<? extends Service> c : BOUND) {
                bound |= c.getName().equals(component.getClassName());
            }
            try {
                Class<?> c = Class.forName(component.getClassName());
                // The service is created before the bind check, so a bind-only intent still
                // creates it, as BIND_AUTO_CREATE would.
                Service s = service(c.asSubclass(Service.class));
                if (bound && intent.getAction() == null) {
                    continue;
                }
                // Flags 0: every start is delivered as a first delivery, not a redelivery or
                // retry.
                s.onStartCommand(intent, 0, ++startId);
                delivered = true;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return delivered;
    }

    private static Looper serviceLooper(IntentService service) {
        try {
            // Reads IntentService's private worker looper by reflection. The field's absence is
            // reported as an AssertionError.
            Field f = IntentService.class.getDeclaredField("mServiceLooper");
            f.setAccessible(true);
            return (Looper) f.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            if (!latch.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("a service worker did not finish");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and stops waiting, without failing.
            Thread.currentThread().interrupt();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
