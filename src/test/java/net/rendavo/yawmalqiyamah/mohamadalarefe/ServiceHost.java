package net.rendavo.yawmalqiyamah.mohamadalarefe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for services under Robolectric: one instance of each service, created
 * when first started or bound, which gets every start request and is what binding hands out.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** Every start request delivered, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            running.put(type.getName(), controller);
            // the intents the app binds with
            for (String action : new String[] { null, AudioService.ACTION_START, AudioService.ACTION_PLAY,
                    AudioCacheService.ACTION_START }) {
                Intent bind = new Intent(action, null, app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                        controller.get().onBind(bind));
            }
        }
        return (S) controller.get();
    }

    /** Destroys the service, as the system does once nothing holds it. */
    void stop(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Takes the start requests made so far out of the system's queue, undelivered. */
    List<Intent> takeStarted() {
        ShadowApplication shadow = shadowOf(app);
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadow.getNextStartedService()) != null; ) {
            started.add(next);
        }
        return started;
    }

    void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            delivered.add(intent);
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers start requests and runs the main looper until the condition holds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Intent intent : takeStarted()) {
                deliver(intent);
            }
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached; delivered " + delivered);
    }
}
