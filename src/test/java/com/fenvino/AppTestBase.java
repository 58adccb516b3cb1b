/*
 * Each test starts from fresh state: a created native-library directory, the RadioList and
 * FeedList singletons cleared, and a new LocalServer. All of these are torn down afterwards, along
 * with any live service. Tests launch the activity and then move time forward. pump() hands every
 * start intent aimed at RadioService to a single service controller. waitUntil repeats pump()
 * until a condition holds or the deadline passes.
 */
package com.fenvino;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenvino.data.FeedList;
import com.fenvino.data.RadioList;
import com.fenvino.service.RadioService;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app as its host would: the launcher activity, RadioService started from the intents
 * the app sends (and destroyed when it stops itself), the main looper turning, and a local HTTP
 * server for streams, playlists and feeds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected LocalServer server;
    protected ActivityController<RadioActivity> controller;
    protected RadioActivity activity;
    protected ServiceController<RadioService> service;
    private int startId;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File libs = new File(app.getFilesDir(), "lib");
        libs.mkdirs();
        // Points the app's native library directory at an empty folder that now exists under its
        // files directory.
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        // a fresh process: the app's singletons start empty
        resetSingleton(RadioList.class);
        resetSingleton(FeedList.class);
        server = new LocalServer();
    }

    @After
    public void tearDownHost() throws Exception {
        // Destroys a service still running at the end of the test. A service that stopped itself
        // has already been destroyed and set to null.
        if (service != null) service.destroy();
        server.close();
    }

    protected static void resetSingleton(Class<?> cls) throws Exception {
        // The class must declare a static field named instance. If it does not,
        // NoSuchFieldException fails the setup.
        Field f = cls.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    protected RadioActivity launch() {
        return launch(new Intent(app, RadioActivity.class));
    }

    protected RadioActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume. pump() then delivers
        // whatever the activity sent to the service during those steps.
        controller = Robolectric.buildActivity(RadioActivity.class, intent).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    /** Delivers the intents the app sent to RadioService, then runs the main looper for 20 ms. */
    protected void pump() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Intents aimed at other components are taken off the queue and dropped unhandled.
            if (i.getComponent() == null || !RadioService.class.getName().equals(i.getComponent().getClassName())) continue;
            // The service is created from the first matching intent. Later intents reuse that
            // instance until it stops itself.
            if (service == null) service = Robolectric.buildService(RadioService.class, i).create();
            // startId keeps rising across the whole test, so each command gets a new id as it
            // would on a device.
            service.withIntent(i).startCommand(0, ++startId);
            stopIfStoppedBySelf();
        }
        // the main looper's clock moves on with real time, so delayed posts run too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        stopIfStoppedBySelf();
    }

    /** As Android does, a stopSelf ends this instance before any later start (which creates a new one). */
    private void stopIfStoppedBySelf() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // A 15-second deadline is checked after each pump. The real 20 ms sleeps give work on
        // other threads time to run between checks.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
