package com.mivorio.dev137436.app236905;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does between the app's parts in a test: delivering posted broadcasts and handing
 * a started intent to its service.
 */
final class Android {
    private Android() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers posted work until the condition holds, for work done on other threads.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Collects the local broadcasts of the given actions, on a LocalBroadcastManager as fresh as
     * a new process has: the receivers of earlier tests' services are gone.
     */
    static List<Intent> listen(String... actions) throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The next intent the app started with startService, which must be for that service.
     */
    static Intent nextStarted(Class<? extends Service> service) {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null || !service.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + service.getSimpleName() + ", got " + intent);
        }
        return intent;
    }

    /**
     * Runs an IntentService's work for the intent, as its worker thread would, then delivers the
     * broadcasts it posted.
     */
    static <T extends IntentService> void handOn(Class<T> service, Intent intent) throws Exception {
        T instance = Robolectric.buildService(service, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(instance, intent);
        idle();
    }

    static <T extends IntentService> void handOnNext(Class<T> service) throws Exception {
        handOn(service, nextStarted(service));
    }
}
