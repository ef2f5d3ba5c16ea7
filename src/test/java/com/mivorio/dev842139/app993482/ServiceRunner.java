package com.mivorio.dev842139.app993482;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: does what the system does with the services that the app starts. One instance a
 * service class is created and given the waiting start commands in order; then the
 * IntentServices' worker threads are waited for and the main looper delivers the broadcasts.
 * Repeats until no start is left.
 */
final class ServiceRunner {
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private int startId;

    void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean started = true;
        while (started) {
            ShadowLooper.idleMainLooper();
            started = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
                started = true;
            }
            for (Service service : running.values()) {
                if (service instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) running.get(type);
    }
}
