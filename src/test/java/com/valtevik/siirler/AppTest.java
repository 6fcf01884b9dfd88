package com.valtevik.siirler;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;

import stubserver.PoemServer;

/**
 * Base of the app's tests: a fresh server stand-in for each test, always on this JVM's one port,
 * which the app's server setting points at; AsyncTasks run inline, so idling the main looper
 * finishes them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int PORT = freePort();

    static {
        System.setProperty("siirler.server", "http://127.0.0.1:" + PORT);
    }

    protected PoemServer server;

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startServer() throws IOException {
        server = new PoemServer(PORT, Paths.get("stubs/server/data"));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    /** ActivityHome, started as Android starts the launcher, with its first requests answered. */
    protected ActivityHome launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.valtevik.siirler", ActivityHome.class.getName());
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Runs what is due on the main looper, with time for animations to end. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
