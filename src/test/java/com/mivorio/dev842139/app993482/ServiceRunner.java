/*
 * Drives the app's started and bound services in a Robolectric test. Each pass of run idles the
 * main looper, drains the shadow application's queue of started-service intents and passes each
 * one to the single instance of its class. It then idles every IntentService's worker looper, and
 * it stops after a pass with no new start. bindServices fills running and bound before run reads
 * them, so a bound class's bind intents are skipped and its binder belongs to the same instance
 * that gets the starts. forScreens resets static test state and returns a runner that is already
 * bound.
 */
package com.mivorio.dev842139.app993482;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: does what the system does with the services that the app starts. One instance a
 * service class is created and given the waiting start commands in order; then the
 * IntentServices' worker threads are waited for and the main looper delivers the broadcasts.
 * Repeats until no start is left.
 */
final class ServiceRunner {
    /**
     * Action of the AudioService bind intent; for a bound class, a queued intent with this action
     * or with no action is taken as a bind.
     */
    private static final String BIND_AUDIO = "com.mivorio.dev842139.app993482.audio.action.START";

    /**
     * One instance per service class, kept in creation order so the IntentService idle pass
     * follows that order; instances are never removed or destroyed.
     */
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    /**
     * Filled only by bindServices; classes not in it never have intents skipped.
     */
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * Counts across all services and passes, so the first start gets 1, the next 2, and so on.
     */
    private int startId;

    void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean started = true;
        while (started) {
            // Idling first lets work posted by the screen, or broadcasts from the last pass, queue
            // their starts before the queue is read.
            ShadowLooper.idleMainLooper();
            started = false;
            Intent intent;
            // getNextStartedService removes the intent it returns, so each start is handled once;
            // starts queued by onStartCommand are picked up in this same loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // An intent with no component throws NullPointerException here, and a class that
                // is not a Service throws ClassCastException.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric lists the binds among the starts: a bind is not a start
                if (bound.contains(type) && (intent.getAction() == null || BIND_AUDIO.equals(intent.getAction())))
                    continue;
                Service service = running.get(type);
                if (service == null)
                    service = create(type);
                service.onStartCommand(intent, 0, ++startId);
                // Any start forces another outer pass, since the service may queue more work or
                // more starts.
                started = true;
            }
            for (Service service : running.values()) {
                // An IntentService handles intents on its own looper, read from the private field
                // mServiceLooper; idling it runs the queued onHandleIntent calls, whose results
                // the main looper delivers on the next pass.
                if (service instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
        // Delivers what the last pass's worker loopers posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private <T extends Service> T create(Class<T> type) {
        // create() runs only onCreate; onStartCommand comes later from run.
        T service = Robolectric.buildService(type).create().get();
        running.put(type, service);
        return service;
    }

    /**
     * Lets the screens bind AudioService and AudioCacheService: their binders hand over the
     * instances that also run the start commands.
     */
    ServiceRunner bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName audio = new ComponentName(app, AudioService.class);
        // The binder comes from the instance stored in running, so the screen and run use one
        // AudioService.
        IBinder audioBinder = create(AudioService.class).onBind(null);
        bound.add(AudioService.class);
        bound.add(AudioCacheService.class);
        // Each action gets its own registration, so a bind with either one gets the same binder.
        for (String action : new String[] {BIND_AUDIO, "com.mivorio.dev842139.app993482.audio.action.PLAY"}) {
            Intent bind = new Intent(action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, audio, audioBinder);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), create(AudioCacheService.class).onBind(null));
        return this;
    }

    /**
     * A clean start for a screen's test: fresh local broadcasts, AsyncTasks run in place, a
     * 3-second track for any data source, and the bound services.
     */
    static ServiceRunner forScreens() {
        // Dropping the singleton stops receivers registered in an earlier test from hearing this
        // one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The second value is the preparation delay, so preparing any source finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        return new ServiceRunner().bindServices();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        // Gives null for a class that has not been created yet.
        return (T) running.get(type);
    }
}
