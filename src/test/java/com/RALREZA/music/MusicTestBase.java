/*
 * Sets up each test's Robolectric process and lets a subclass drive the app's services by hand.
 * Before each test it clears static state that would otherwise carry from one test to the next.
 * runStartedServices drains Robolectric's queue of started services: start intents for
 * AudioCacheService go to one shared, bound instance, and every other service is built fresh and
 * has its onHandleIntent called directly. record collects local broadcasts into a list that grows
 * as the main looper is idled. server and serve lazily start a loopback HTTP server on a free port
 * and map paths to fixed responses, and the server is stopped after each test.
 */
package com.RALREZA.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests: runs the services the app starts, binds AudioCacheService
 * and serves HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MusicTestBase {

    Application app;
    private AudioCacheService cacheService;
    private HttpServer server;

    @Before
    public void resetProcessState() {
        app = RuntimeEnvironment.getApplication();
        // Clears the playlist held by the service and the manager, the cache maps and Glide's
        // singleton, so a playlist or cache from one test in this process never reaches the next.
        AudioService.onPlaylistLoaded(null);
        Audio566343_PlaylistManager.setLoadedPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        // Receivers of earlier tests' services and screens stay out of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stopServer() {
        // The server exists only if the test called server or serve; stop(0) waits no seconds for
        // open exchanges.
        if (server != null)
            server.stop(0);
    }

    static void idle() {
        // A little time passes, so that frames (layout passes) run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep between checks, so a background thread gets
        // about 5 s of wall time. Each round also idles the main looper, so results posted there
        // are delivered before the condition is checked again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test when the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** Collects the local broadcasts of these actions. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An IntentFilter matches only if it holds every category of the intent, so adding DEFAULT
        // lets intents that carry that category still be collected.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered until the next test's setup drops the
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The one AudioCacheService, registered for binding. */
    AudioCacheService cacheService() {
        if (cacheService == null) {
            // create runs onCreate once. The binder from onBind is registered for the component,
            // so later bindService calls for AudioCacheService receive this same instance.
            cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                    cacheService.onBind(null));
        }
        return cacheService;
    }

    /** Runs every service started so far, and those they start, as Android would. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        idle();
        // Each pass takes the next queued start and then idles the looper, so services started
        // while one is handled join the queue and are run in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Any other service is built with its intent, created, and handled on the test thread
            // in place of a worker thread.
            if (type == AudioCacheService.class) {
                // bindService is recorded here too, with no action.
                if (intent.getAction() != null)
                    cacheService().onStartCommand(intent, 0, 0);
            } else
                handle(Robolectric.buildService(type, intent).create().get(), intent);
        }
    }

    /**
     * The method is looked up on IntentService, so service must extend it or the reflective call
     * fails.
     */
    static void handle(Service service, Intent intent) {
        ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    /** The test's HTTP server on 127.0.0.1. */
    HttpServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        return server;
    }

    /** Serves body at path and returns its URL. */
    String serve(String path, String contentType, byte[] body) throws Exception {
        // Answers any request method with status 200, the given Content-Type and the exact body
        // length. Registering the same path twice throws IllegalArgumentException.
        server().createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
