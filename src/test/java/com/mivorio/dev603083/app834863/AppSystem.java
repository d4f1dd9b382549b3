package com.mivorio.dev603083.app834863;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric, which runs no service by itself: it
 * creates each service the app starts or binds (one instance per class), hands the bound services'
 * binders to the app's connections, and delivers every started intent to its service.
 */
class AppSystem {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppSystem() {
        // The cache first: the player binds it when it is created.
        bind(AudioCacheService.class, "com.mivorio.dev603083.app834863.AudioCache.action.START");
        bind(AudioService.class, "com.mivorio.dev603083.app834863.audio.action.START");
        bind(AudioService.class, "com.mivorio.dev603083.app834863.audio.action.PLAY");
    }

    /**
     * Drops what outlives a test in static fields: the local broadcast manager with the receivers
     * of earlier tests' screens and services, the cache tables and the shared playlist.
     */
    static void clearStatics() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast33400_cache.dat", null);
        Podcast33400_PlaylistManager.setPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    /**
     * Runs the main thread and the started services until nothing is left to do.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
