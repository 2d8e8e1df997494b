package com.dorlelia.gustavilimabz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric: it runs the services the app starts and binds, one
 * instance of each, and gives the host's MediaPlayer every track as one second of audio.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, made on first use and kept for the whole test.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // A new device for each test: no receiver of an earlier test's services hears this one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // listFiles returns null when the directory does not exist.
        File[] downloaded = AudioCacheMap.directory().listFiles();
        for (File file : downloaded != null ? downloaded : new File[0]) {
            file.delete();
        }
        // Every source the host player opens lasts 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bindable(AudioService.class, "com.dorlelia.gustavilimabz.audio.action.START");
        bindable(AudioCacheService.class, "com.dorlelia.gustavilimabz.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String action) {
        // Binding with this action returns this same instance's binder, so bound calls and started
        // intents reach one service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service(type).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Hands each started intent to its service; IntentServices work on their own threads. */
    boolean dispatch() {
        boolean any = false;
        // Drains the queue, including intents started while earlier ones were handled.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            any = true;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Start ids keep growing across all services.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return any;
    }

    /** Runs the main thread and the started services until the condition holds (10 s at most). */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last pass, so work set off by the final change runs before the test asserts.
        settle();
    }

    /** Runs what the main thread and the services have to do now. */
    void settle() {
        // Repeats until a pass starts no service, since handling an intent can post more work or
        // start other services.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (dispatch());
    }
}
