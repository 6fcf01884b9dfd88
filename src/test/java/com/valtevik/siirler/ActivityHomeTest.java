/*
 * Drives ActivityHome and the update and no-connection screens under Robolectric against the stub
 * PoemServer, using the launch, idle, click, server and firebaseSignIn helpers of AppTest. Each
 * test checks app state through views, the shared Constants fields, the shadows' queue of started
 * activities and the server's record of devices. shownTab finds the visible tab by matching
 * fragment views to the container's children from the top, because several fragment views can sit
 * in that one container.
 */
package com.valtevik.siirler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.ListItems.MainListItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;

import stubserver.PoemServer;

public class ActivityHomeTest extends AppTest {

    /** The fragment whose view is the top-most one showing in the container. */
    static Fragment shownTab(ActivityHome activity) {
        ViewGroup container = activity.findViewById(R.id.container);
        // Children are walked from the last added, which draws on top, down to the first. A hidden
        // tab's view may still be in the container, so visibility is checked as well.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment.getView() == container.getChildAt(i) && fragment.getView().getVisibility() == View.VISIBLE) {
                    return fragment;
                }
            }
        }
        // Null when no visible child of the container belongs to a fragment.
        return null;
    }

    @Test
    public void launcherShowsHomeAndEachBottomBarItemItsTab() {
        ActivityHome activity = launch();

        assertTrue(shownTab(activity) instanceof FragmentHome);
        assertEquals(activity.getString(R.string.title_home), activity.getSupportActionBar().getTitle());

        // Items and expected tabs come in pairs, from trending round to home, so each click moves
        // to a tab that is not showing.
        int[] items = {R.id.action_trending, R.id.action_authors, R.id.action_records, R.id.action_favorites, R.id.action_home};
        Class<?>[] tabs = {FragmentTrending.class, FragmentAuthors.class, FragmentRecords.class, FragmentProfile.class, FragmentHome.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            idle();
            assertSame(tabs[i], shownTab(activity).getClass());
            // (i + 1) % 5 maps each click to its mainFragments index: trending at i = 0 is index
            // 1, and home at i = 4 wraps to 0. The shown tab must be that very instance from
            // Constants, not a new one.
            assertSame(Constants.mainFragments.get((i + 1) % 5), shownTab(activity));
        }
    }

    @Test
    public void homeListsTheServersFirstDailyPageAndARandomPoem() throws Exception {
        ActivityHome activity = launch();

        // Reads the page directly from the stub server, with the arguments 0 and 10, to compare it
        // with what the list shows.
        JSONArray firstPage = new JSONObject(new DBFunctions().getDailyQuotes(0, 10, Constants.DEV_ID)).getJSONArray("daily_quotes");
        ListView list = activity.findViewById(R.id.homeListView);
        // The adapter holds two rows besides the ten poems; item 0 is one of those extra rows, so
        // poem i sits at position i + 1.
        assertEquals(10, list.getAdapter().getCount() - 2);
        for (int i = 0; i < 10; i++) {
            assertEquals(firstPage.getJSONObject(i).getString("Name"), ((MainListItem) list.getAdapter().getItem(i + 1)).name);
        }
        // The random poem may be any poem in the server's seed file, so the test only checks that
        // its name appears there as a tab-separated field.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/data/poems.tsv")), StandardCharsets.UTF_8);
        String randomName = ((TextView) activity.findViewById(R.id.txtRandomName1)).getText().toString();
        assertTrue(randomName, seed.contains("\t" + randomName + "\t"));
    }

    @Test
    public void launchSendsDeviceInfoReadsAdsFrequencyAndCountsLaunches() {
        // Over six launches in a row only the fifth should ask for a review, so the flag must be
        // set on that launch and cleared on every other one.
        for (int launch = 1; launch <= 6; launch++) {
            launch();
            assertEquals(launch == 5, Constants.isShowReview);
        }

        // After the launches the server holds a record under this device ID with the messaging
        // token, the country (US in this environment), the time zone and an empty Firebase ID, as
        // nobody signed in.
        PoemServer.Device device = server.devices.get(Constants.DEV_ID);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.token);
        assertEquals("US", device.country);
        assertEquals(TimeZone.getDefault().getID(), device.timeZone);
        assertEquals("", device.fbId);
        // The frequency 5 must come from the server, replacing the default 3 in Constants.
        assertEquals(5, Constants.ADS_FREQUENCY);
    }

    @Test
    public void signedInUserDataComesFromTheServer() {
        // The server's username "ada" differs from the Firebase display name "Ada Lovelace", so
        // the checks below prove the launch takes the user data from the server.
        String uid = firebaseSignIn("ada@example.com", "Ada Lovelace");
        new DBFunctions().signIn("device", "ada@example.com", "ada", "https://pictures.example/ada.png", "", uid);

        launch();

        assertEquals("ada", Constants.username);
        assertEquals("ada@example.com", Constants.mail);
        assertEquals("https://pictures.example/ada.png", Constants.profileImageURL);
        // The launch also links the device record to the Firebase user ID.
        assertEquals(uid, server.devices.get(Constants.DEV_ID).fbId);
    }

    /** The update screen, telling whether it closed the whole app rather than only itself. */
    public static class UpdateScreen extends ActivityUpdate {
        /**
         * Set by finishAffinity, which ActivityUpdate calls on Back only when the update is
         * forced.
         */
        boolean leftTheApp;

        @Override
        public void finishAffinity() {
            leftTheApp = true;
            // Still calls through, so the activity really finishes.
            super.finishAffinity();
        }
    }

    @Test
    public void updateOpensOnceWhenOptionalEveryTimeWhenForcedNeverWhenUpToDate() {
        launch();
        // With no update on the server the launch starts no other activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // "2.1" is expected to count as newer than the app; "0" marks the update as optional.
        server.addUpdate("2.1", "New poems", "0");
        ActivityHome home = launch();
        Intent update = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityUpdate.class.getName(), update.getComponent().getClassName());
        assertEquals("New poems", update.getStringExtra("Changes"));
        // The update screen is built from the very intent that the home started, so it gets the
        // extras the home put there.
        ActivityUpdate activity = Robolectric.buildActivity(ActivityUpdate.class, update).setup().get();
        assertEquals("New poems", ((TextView) activity.findViewById(R.id.txtChanges)).getText().toString());
        // Later saves that this version was put off and starts the home again with the Version
        // extra.
        click(activity.findViewById(R.id.btnLater));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), back.getComponent().getClassName());
        // Starting the home from that intent must go on to register the device instead of
        // reopening the update screen.
        Robolectric.buildActivity(ActivityHome.class, back).setup();
        idle();
        assertNotNull(server.devices.get(Constants.DEV_ID));
        // A fresh launch with the same optional update now starts nothing, because it was put off
        // once.
        assertNull(shadowOf(launch()).getNextStartedActivity());

        // A forced update, "1", must be shown on every launch, so both of two launches in a row
        // start the update screen.
        server.addUpdate("2.2", "Must have", "1");
        for (int i = 0; i < 2; i++) {
            ActivityHome forced = launch();
            assertEquals(ActivityUpdate.class.getName(), shadowOf(forced).getNextStartedActivity().getComponent().getClassName());
        }
        update = shadowOf(launch()).getNextStartedActivity();
        // UpdateScreen is used so the test can see whether Back closed the whole app.
        activity = Robolectric.buildActivity(UpdateScreen.class, update).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.btnLater).getVisibility());
        click(activity.findViewById(R.id.btnUpdate));
        // Update must open the store page for the app's own package.
        assertEquals("market://details?id=com.valtevik.siirler", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onBackPressed();
        assertTrue(((UpdateScreen) activity).leftTheApp);
    }

    @Test
    public void anOlderOrUnreadableUpdateOrNoReplyGoesOnToTheHome() throws Exception {
        // A version that counts as older is ignored even when forced, and the home still hides its
        // loading layout.
        server.addUpdate("1.10", "Older", "1");
        ActivityHome home = launch();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(View.GONE, home.loadingLayout.getVisibility());

        // A version string that isn't plain numbers must be skipped instead of blocking the home.
        server.addUpdate("2.1-beta", "Test build", "1");
        assertEquals(View.GONE, launch().loadingLayout.getVisibility());

        // With the server stopped there is no reply at all, and the home must still finish
        // loading.
        server.stop();
        assertEquals(View.GONE, launch().loadingLayout.getVisibility());
    }

    @Test
    public void noConnectionOpensItsScreenAndRetryReturnsOnceOnline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The current network is kept so it can be restored before the second retry.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network is the case ActivityNoConnection checks for; the home is expected
        // to open that screen when it sees it.
        connectivity.setActiveNetworkInfo(null);

        Intent noConnection = shadowOf(launch()).getNextStartedActivity();
        assertEquals(ActivityNoConnection.class.getName(), noConnection.getComponent().getClassName());
        ActivityNoConnection activity = Robolectric.buildActivity(ActivityNoConnection.class, noConnection).setup().get();
        click(activity.findViewById(R.id.btnRetry));
        // Retry while still offline starts nothing and leaves the screen open.
        assertNull(shadowOf(activity).getNextStartedActivity());

        connectivity.setActiveNetworkInfo(online);
        click(activity.findViewById(R.id.btnRetry));
        assertEquals(ActivityHome.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Once the network is back, Retry must start the home and finish this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsToTheTabBeforeAndChecksItsItem() {
        ActivityHome activity = launch();
        // Each Back should step back one tab in the order they were visited and check that tab's
        // bottom-bar item, until Back on home finishes the activity.
        click(activity.findViewById(R.id.action_trending));
        click(activity.findViewById(R.id.action_records));

        activity.onBackPressed();
        idle();
        assertTrue(shownTab(activity) instanceof FragmentTrending);
        assertEquals(R.id.action_trending, Constants.bottomBar.getSelectedItemId());

        activity.onBackPressed();
        idle();
        assertTrue(shownTab(activity) instanceof FragmentHome);
        assertEquals(R.id.action_home, Constants.bottomBar.getSelectedItemId());

        activity.onBackPressed();
        // Back on the home tab with no tab before it closes the activity.
        assertTrue(activity.isFinishing());
    }
}
