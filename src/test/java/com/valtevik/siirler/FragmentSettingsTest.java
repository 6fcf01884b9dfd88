/*
 * Checks three screens under Robolectric with AppTest's PoemServer: the settings screen opened
 * from the profile tab's menu, the purchase screen, and the full-screen image pager. openSettings
 * returns the settings fragment's view. Each test works its widgets, then reads the server's
 * device record, the intents the activity started, or the static Constants. The image test also
 * reads the last hit recorded by the app's analytics tracker.
 */
package com.valtevik.siirler;

import static com.valtevik.siirler.TabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;
import com.valtevik.siirler.Functions.Analytics;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.TouchImageView;
import com.valtevik.siirler.ListItems.MainListItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.PoemServer;

public class FragmentSettingsTest extends AppTest {

    /** Settings, opened from the profile tab's menu. */
    private static View openSettings(ActivityHome activity) {
        // The profile tab is selected before the menu click, because the settings item is reached
        // from its menu.
        click(activity.findViewById(R.id.action_favorites));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        return fragment(activity, "settings").getView();
    }

    @Test
    public void notificationStateAndTimeComeFromTheServerAndGoBack() {
        ActivityHome activity = launch();
        // State 0 and time 2100 are set on the server before settings opens, so what the widgets
        // show must come from the server.
        new DBFunctions().setNotificationState(Constants.DEV_ID, "0");
        new DBFunctions().setNotifTime(Constants.DEV_ID, "2100");
        View settings = openSettings(activity);
        Switch notifications = settings.findViewById(R.id.switchNotification);
        Spinner time = settings.findViewById(R.id.spinner_time);
        assertEquals(activity.getString(R.string.title_settings), activity.getSupportActionBar().getTitle());
        // With notifications off, the switch is unchecked and the time spinner disabled. The
        // stored 2100 shows as 21:00.
        assertFalse(notifications.isChecked());
        assertFalse(time.isEnabled());
        assertEquals("21:00", time.getSelectedItem());

        // Turning the switch on sends state 1 to the server and enables the spinner.
        click(notifications);
        PoemServer.Device device = server.devices.get(Constants.DEV_ID);
        assertEquals("1", device.notifState);
        assertTrue(time.isEnabled());
        // Spinner position 2 is saved to the server as 0900, in the same four-digit form as 2100.
        time.setSelection(2);
        idle();
        assertEquals("0900", device.notifTime);
        click(notifications);
        assertEquals("0", device.notifState);
    }

    @Test
    public void choosingTheOtherLanguageSignsOutAndRestartsInIt() {
        // Signs in a user the server knows as ada, so the sign-out caused by the language change
        // can be seen.
        signInKnownUser();
        ActivityHome activity = launch();
        assertEquals("ada", Constants.username);
        View settings = openSettings(activity);
        assertEquals("English", text(settings, R.id.txt_language));

        click(settings.findViewById(R.id.lyl_lan));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the language dialog picks Turkish. The change is sent under the old en path,
        // the device record now says tr, Firebase and the Constants user fields are cleared, and
        // the activity restarts.
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertTrue(server.calls.contains("en/change_notif_language"));
        assertEquals("tr", server.devices.get(Constants.DEV_ID).language);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", Constants.userID);
        assertEquals("", Constants.username);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());

        // The restarted activity runs in tr. The title, the tr path of the daily list and poem ids
        // under 100 all show the Turkish data in use.
        activity = Robolectric.buildActivity(ActivityHome.class, restart).setup().get();
        idle();
        assertEquals("tr", Constants.LANGUAGE);
        assertEquals("Şiirler", activity.getSupportActionBar().getTitle());
        MainListItem first = (MainListItem) ((ListView) activity.findViewById(R.id.homeListView)).getAdapter().getItem(1);
        assertTrue(Integer.parseInt(first.poemID) < 100);
        assertTrue(server.calls.contains("tr/get_daily_quotes"));
        assertEquals("tr", server.devices.get(Constants.DEV_ID).language);
        assertEquals("Türkçe", text(openSettings(activity), R.id.txt_language));
    }

    @Test
    public void versionLabelAndTheStoreDeveloperAndPrivacyLinks() {
        ActivityHome activity = launch();
        View settings = openSettings(activity);
        // The label is the app name, then v, then the version string.
        assertEquals("Şiirler v 2.0-20", text(settings, R.id.txtVersion));

        // txt_oyla2 opens the app's own store page and txt_oyla opens the publisher search, both
        // as market: URIs.
        click(settings.findViewById(R.id.txt_oyla2));
        assertEquals("market://details?id=com.valtevik.siirler", shadowOf(activity).getNextStartedActivity().getDataString());
        click(settings.findViewById(R.id.txt_oyla));
        assertEquals("market://search?q=pub:Valtevik", shadowOf(activity).getNextStartedActivity().getDataString());
        click(settings.findViewById(R.id.txt_privacy));
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.privacy_url), privacy.getDataString());
    }

    /**
     * With billing unavailable, the purchase screen says so, writes no purchased flag in
     * RegDetailsSiirler, and the server records no purchase.
     */
    @Test
    public void purchaseWithBillingUnavailableBuysNothing() {
        ActivityHome activity = launch();
        click(openSettings(activity).findViewById(R.id.txt_purchase));
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPurchase.class.getName(), purchase.getComponent().getClassName());

        ActivityPurchase screen = Robolectric.buildActivity(ActivityPurchase.class, purchase).setup().get();
        idle();
        assertEquals(screen.getString(R.string.billing_unavailable), text(screen.getWindow().getDecorView(), R.id.txtPurchase));
        assertFalse(screen.getSharedPreferences("RegDetailsSiirler", Context.MODE_PRIVATE).contains("purchased"));
        assertTrue(server.purchases.isEmpty());
    }

    /**
     * The pager is built from the IMAGES list and starts on the page named by IMAGE_NAME: 102, at
     * index 1.
     */
    @Test
    public void singleImagePagesTheNamedPicturesSharesTheShownOneAndSendsAScreenHit() throws Exception {
        ArrayList<String> images = new ArrayList<>(Arrays.asList("101", "102", "103"));
        Intent intent = new Intent().setClassName("com.valtevik.siirler", ActivitySingleImage.class.getName())
                .putExtra("IMAGE_NAME", "102").putExtra("IMAGES", images);
        ActivitySingleImage activity = Robolectric.buildActivity(ActivitySingleImage.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        View share = activity.findViewById(R.id.imgShare);
        // Picasso loads on its own threads and needs the clock to move.
        for (int i = 0; i < 200 && share.getVisibility() != View.VISIBLE; i++) {
            // The loop runs up to 200 rounds, about four seconds of sleep. It stops as soon as the
            // share button turns visible, which the assertion ties to a loaded picture.
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.VISIBLE, share.getVisibility());
        // Each page view is tagged with its position, so tag 1 is the page on screen.
        assertTrue(((TouchImageView) pager.findViewWithTag(1)).getDrawable() instanceof BitmapDrawable);

        click(share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.valtevik.siirler/", stream.toString().substring(0, 31));
        assertTrue(activity.getContentResolver().openInputStream(stream).read() >= 0);

        // A page whose picture has not loaded yet has nothing to share.
        ((TouchImageView) pager.findViewWithTag(1)).setImageDrawable(null);
        click(share);
        // With no drawable on the page, the tap starts nothing and the share button stays visible.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, share.getVisibility());

        Tracker tracker = ((Analytics) activity.getApplication()).getDefaultTracker();
        // The last hit's screen name starts with Image~ and ends with the name of the shown image.
        String screen = tracker.hits.get(tracker.hits.size() - 1).get("screenName");
        assertTrue(screen, screen.startsWith("Image~") && screen.endsWith("~102"));
    }
}
