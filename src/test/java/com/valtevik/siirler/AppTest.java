package com.valtevik.siirler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.DBFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.PoemServer;

/**
 * Base of the app's tests: a fresh server stand-in for each test, always on this JVM's one port,
 * which the app's server setting points at. An AsyncTask's work runs on the main looper once the
 * code that started it is done, as a background thread would, so idling the main looper finishes it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int PORT = freePort();

    static {
        System.setProperty("siirler.server", "http://127.0.0.1:" + PORT);
    }

    protected PoemServer server;
    /** The controller of the ActivityHome that launch started last. */
    protected ActivityController<ActivityHome> controller;

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new PoemServer(PORT, Paths.get("stubs/server/data"));
        ShadowPausedAsyncTask.overrideExecutor(command -> new Handler(Looper.getMainLooper()).post(command));
        // Robolectric's device has no ANDROID_ID; a real one always has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // FileProvider keeps the files dir of the first test in a static cache; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        FirebaseAuth.getInstance().signOut();
        new AMLFunctions().appSignOut(null);
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    /** ActivityHome, started as Android starts the launcher, with its first requests answered. */
    protected ActivityHome launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.valtevik.siirler", ActivityHome.class.getName());
        controller = Robolectric.buildActivity(ActivityHome.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The list row showing the given position, scrolled into view. */
    protected static View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A click on the view, and what it started run. */
    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** The fragment last added to the activity under the tag. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The text that the chooser the activity started last would share. */
    protected static String sharedText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Signs the Google account in to the Firebase Auth stand-in, as the sign-in flow leaves it. */
    protected static String firebaseSignIn(String email, String displayName) {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                "{\"email\":\"" + email + "\",\"displayName\":\"" + displayName + "\"}", null));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Ada signed in as firebaseSignIn leaves her, and known to the server as "ada", without a picture. */
    protected static String signInKnownUser() {
        String uid = firebaseSignIn("ada@example.com", "Ada Lovelace");
        new DBFunctions().signIn("a1b2c3d4e5f60718", "ada@example.com", "ada", "", "", uid);
        return uid;
    }

    /** The list's scroll coming to rest at its end, as it is when the list shows no rows. */
    protected static void scrollStops(ListView list) {
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    /** From now on the requests that AsyncTasks start wait in the list, unanswered. */
    protected static List<Runnable> holdRequests() {
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        return requests;
    }

    /** Answers the held requests, and those that their replies start, one by one. */
    protected static void answer(List<Runnable> requests) {
        while (!requests.isEmpty()) {
            requests.remove(0).run();
            idle();
        }
    }

    /** Runs what is due on the main looper, with time for animations to end. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
