/*
 * Lets screen tests run against real AudioService and SoundboardService objects under Robolectric.
 * bindServices creates one instance of each and registers its binder for the two intents the
 * screens bind with. It keeps the instances in static fields that later steps read, so it must run
 * before the activity is built or the screen's bindService finds nothing registered.
 * runStartedServices then empties the application's queue of started services. Starts for the two
 * audio services go to the bound instances, any other service is built fresh, and the main looper
 * is idled after each so broadcasts land before the next intent.
 */
package net.mivorio.dev729177.app882080;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the device does for the screens, done under Robolectric: bindService reaches real
 * AudioService and SoundboardService instances, and the services the screens start are run.
 */
final class ScreenHost {
    static AudioService audioService;
    /**
     * Holds the SoundboardService instance; the field is typed as the common base that bind
     * returns.
     */
    static AudioService soundboardService;

    private ScreenHost() {
    }

    /** Call before a screen starts, so its bindService connects. */
    static void bindServices() {
        audioService = bind(AudioService.class);
        soundboardService = bind(SoundboardService.class);
    }

    private static AudioService bind(Class<? extends AudioService> type) {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only; start commands reach this same object later through
        // runStartedServices.
        AudioService service = Robolectric.buildService(type).create().get();
        // Per intent (the screens bind with START or PLAY): a default binding would be one for all.
        for (String action : new String[] {service.getActionPrefix() + "START", service.getPlayAction()}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.onBind(new Intent()));
        }
        return service;
    }

    /** Runs every service started so far, and what they start in turn, idling the main looper. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class || type == SoundboardService.class) {
                AudioService bound = type == AudioService.class ? audioService : soundboardService;
                // Starts go to the bound instance, so the command and the screen's binder act on
                // one object. A freshly built service here would get the command while the screen
                // talked to another.
                bound.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // The work runs here, in order, instead of on the service's worker thread.
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().get();
                // getDeclaredMethod looks only at the class itself, so onHandleIntent must be
                // declared there; an inherited one throws NoSuchMethodException.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
