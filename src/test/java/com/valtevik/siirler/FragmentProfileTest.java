/*
 * Drives the profile tab of ActivityHome under Robolectric against the PoemServer kept by AppTest,
 * covering Google sign-in, the signed-in profile and its comment list, the favourite tabs, and
 * log-out. Helpers build each starting state. openProfile launches the app and taps the favorites
 * item. signedIn and knownUserSignedOut create a Firebase user and a server record through
 * DBFunctions before launch. signInWithGoogle returns a sign-in result to the activity. Tests then
 * check the static fields in Constants (frgProfile, username, userID, profileImageURL) against the
 * server's per-device records.
 */
package com.valtevik.siirler;

import static com.valtevik.siirler.FragmentHomeTest.drawableOf;
import static com.valtevik.siirler.TabsTest.page;
import static com.valtevik.siirler.TabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.ListItems.FavoriteAuthorsListItem;
import com.valtevik.siirler.ListItems.FavoritePoemsListItem;
import com.valtevik.siirler.ListItems.UserCommentListItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FragmentProfileTest extends AppTest {

    /**
     * Account JSON carried by the sign-in result. The display name contains a space, which the
     * first test expects to vanish from the username. The photo URL keeps its query string all the
     * way to the server.
     */
    private static final String ACCOUNT = "{\"email\":\"ada@example.com\",\"displayName\":\"Ada Lovelace\","
            + "\"photoUrl\":\"https://pictures.example/ada.png?size=96&v=2\"}";

    /**
     * Tapping the bottom bar's favorites item is how the tests reach the profile fragment that
     * Constants.frgProfile then holds.
     */
    private ActivityHome openProfile() {
        ActivityHome activity = launch();
        click(activity.findViewById(R.id.action_favorites));
        return activity;
    }

    /** Taps the Google button and hands the sign-in screen's result back to the app. */
    private static void signInWithGoogle(ActivityHome activity, Intent result) {
        // The button is looked up in Constants.frgProfile's view, so the profile tab must already
        // be shown, as openProfile leaves it.
        click(Constants.frgProfile.getView().findViewById(R.id.button_google_sign_in));
        // The button starts the sign-in screen for a result. The shadow returns that started
        // intent so the reply can be matched to it.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with the given extras plays the account picker's answer. An Intent with no
        // googleSignInAccount extra is how a test sends back no account.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, result);
        // Runs the posted work, including the server round trips the result starts, before the
        // caller checks anything.
        idle();
    }

    /** A signed-in user, as the sign-in flow leaves the app, with ActivityHome started again. */
    private ActivityHome signedIn() {
        // firebaseSignIn returns the new user's uid. The server record then ties that uid to this
        // device's DEV_ID under the name ada, so the launch that follows starts signed in.
        String uid = firebaseSignIn("ada@example.com", "Ada Lovelace");
        new DBFunctions().signIn(Constants.DEV_ID, "ada@example.com", "ada", "https://pictures.example/ada.png", "", uid);
        return launch();
    }

    @Test
    public void googleSignInRegistersANewUserAndRestartsSignedIn() throws Exception {
        ActivityHome activity = openProfile();
        // Before sign-in the profile shows the not-signed layout.
        assertEquals(View.VISIBLE, Constants.frgProfile.getView().findViewById(R.id.lyt_not_signed).getVisibility());

        signInWithGoogle(activity, new Intent().putExtra("googleSignInAccount", ACCOUNT));

        // This is the uid of the user the sign-in flow created. The server must now hold it
        // against this device.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A new user is welcomed by the account's display name with its space removed: Ada
        // Lovelace becomes AdaLovelace.
        assertEquals(activity.getString(R.string.welcome) + " AdaLovelace", ShadowToast.getTextOfLatestToast());
        assertEquals(uid, server.devices.get(Constants.DEV_ID).fbId);
        assertEquals("AdaLovelace", Constants.username);
        // The stored picture is the account's photo URL as given, query string included. It is
        // read back through the user_data object of getMainUserInfo.
        assertEquals("https://pictures.example/ada.png?size=96&v=2",
                new JSONObject(new DBFunctions().getMainUserInfo(uid)).getJSONObject("user_data").getString("Image"));
        // After registering, the activity starts a fresh ActivityHome and finishes itself. The
        // captured intent is replayed below to check the new instance.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The restarted activity is not kept in a local, so its bottom bar is reached through
        // Constants.bottomBar.
        Robolectric.buildActivity(ActivityHome.class, restart).setup();
        idle();
        click(Constants.bottomBar.findViewById(R.id.action_favorites));
        View profile = Constants.frgProfile.getView();
        // Once signed in, the person layout replaces the not-signed one and shows the registered
        // name.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lyt_person).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.lyt_not_signed).getVisibility());
        assertEquals("AdaLovelace", text(profile, R.id.txt_username));
    }

    /** A user the server already holds as "ada_stored" with the given picture, signed in from another device and signed out here. */
    private static String knownUserSignedOut(String picture) {
        // Registers the user under a device other than DEV_ID. The signOut and the null
        // currentUser below then make this device start signed out while the server still knows
        // the email.
        String uid = firebaseSignIn("ada@example.com", "Ada Lovelace");
        new DBFunctions().signIn("old-device", "ada@example.com", "ada_stored", picture, "", uid);
        FirebaseAuth.getInstance().signOut();
        Constants.currentUser = null;
        return uid;
    }

    /**
     * For an email the server already holds, the welcome text, username and picture come from the
     * stored record, not from the Google account's display name and photo.
     */
    @Test
    public void aKnownUserGetsTheServersNameAndPicture() {
        knownUserSignedOut("https://pictures.example/stored.png");
        ActivityHome activity = openProfile();
        signInWithGoogle(activity, new Intent().putExtra("googleSignInAccount", ACCOUNT));

        assertEquals(activity.getString(R.string.welcome) + " ada_stored", ShadowToast.getTextOfLatestToast());
        assertEquals("ada_stored", Constants.username);
        assertEquals("https://pictures.example/stored.png", Constants.profileImageURL);
    }

    /**
     * The sign-in reply is still in flight when the activity is torn down. The sign-in must
     * complete anyway, with nothing left on screen.
     */
    @Test
    public void aKnownUserSignsInEvenWhenTheScreenIsLeftBeforeTheServerAnswers() {
        String uid = knownUserSignedOut("");
        ActivityHome activity = openProfile();
        click(Constants.frgProfile.getView().findViewById(R.id.button_google_sign_in));
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Requests made from here stay in this list until answer runs them, so the activity is
        // destroyed before any reply is handled.
        List<Runnable> requests = holdRequests();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", ACCOUNT));
        idle();
        controller.pause().stop().destroy();
        answer(requests);

        assertEquals("ada_stored", Constants.username);
        // The stored picture was empty, and it stays empty rather than being replaced with the
        // account's photo.
        assertEquals("", Constants.profileImageURL);
        // The server ties the uid to this device even though the reply was handled after the
        // destroy.
        assertEquals(uid, server.devices.get(Constants.DEV_ID).fbId);
    }

    /**
     * A RESULT_OK without the account extra leaves Firebase signed out and userID empty. The next
     * started intent carries the GOOGLE_SIGN_IN action.
     */
    @Test
    public void noAccountInTheResultChangesNothing() {
        ActivityHome activity = openProfile();
        signInWithGoogle(activity, new Intent());

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("", Constants.userID);
    }

    /**
     * Two comments are stored for the signed-in device before the profile opens, so both the count
     * and the list come from the server.
     */
    @Test
    public void signedInProfileShowsTheUserAndItsCommentsOpenThePoems() {
        ActivityHome activity = signedIn();
        new DBFunctions().setComment(Constants.DEV_ID, "101", "so hopeful", "");
        new DBFunctions().setComment(Constants.DEV_ID, "104", "grains of sand", "");
        click(activity.findViewById(R.id.action_favorites));
        View profile = Constants.frgProfile.getView();
        assertEquals("ada", text(profile, R.id.txt_username));
        assertEquals("2", text(profile, R.id.txt_comment_count));

        click(profile.findViewById(R.id.lyt_comments));
        // Tapping the comments layout pushes a fragment tagged user_comments, titled with the
        // username followed by the comments string.
        ListView comments = fragment(activity, "user_comments").getView().findViewById(R.id.listView_comments);
        assertEquals("ada " + activity.getString(R.string.comments), activity.getSupportActionBar().getTitle());
        assertEquals(2, comments.getAdapter().getCount());
        // Item 0 is the comment stored last, the one on poem 104, so the list runs newest first.
        UserCommentListItem latest = (UserCommentListItem) comments.getAdapter().getItem(0);
        assertEquals("Auguries of Innocence", latest.Name);
        assertEquals("grains of sand", text(row(comments, 0), R.id.txt_comment));

        // The poster image opens the poem itself, while a row click opens that poem's comments.
        // Row 1 is the earlier comment, on poem 101.
        click(row(comments, 0).findViewById(R.id.img_poster));
        assertEquals("104", fragment(activity, "poem").getArguments().getString("POEM_ID"));
        activity.onBackPressed();
        idle();
        shadowOf(comments).performItemClick(1);
        idle();
        assertEquals("101", fragment(activity, "comments").getArguments().getString("POEM_ID"));
    }

    /**
     * With a third argument of 2 the id is stored as a favourite poem, and with 1 as a favourite
     * poet, as the two tabs below show. No one signs in here.
     */
    @Test
    public void favouriteTabsListWhatThisDeviceLikedPagedToLikeShareAndOpen() {
        DBFunctions db = new DBFunctions();
        String device = "a1b2c3d4e5f60718";
        // Poems 101 to 111 make eleven favourites, one more than the ten the first page shows. The
        // scroll to the end must therefore fetch the eleventh.
        for (int poem = 101; poem <= 111; poem++) {
            db.setLikeFav(device, "1", "2", String.valueOf(poem));
        }
        db.setLikeFav(device, "1", "1", "103");
        ActivityHome activity = openProfile();
        Fragment profile = Constants.frgProfile;

        ListView poems = page(profile, 0, R.id.listViewFavoriteQuotes);
        // Minus one drops the list's footer row.
        assertEquals(10, poems.getAdapter().getCount() - 1);
        FragmentHomeTest.scrollToEnd(poems);
        assertEquals(11, poems.getAdapter().getCount() - 1);
        // Item 0 is poem 111, the last one favourited.
        FavoritePoemsListItem latest = (FavoritePoemsListItem) poems.getAdapter().getItem(0);
        assertEquals("111", latest.poemID);
        assertEquals(R.drawable.heart, drawableOf(row(poems, 0).findViewById(R.id.imageViewFavQuoteLike)));

        // The like toggles. The first tap turns the count to 0 and shows the empty heart; the
        // second tap restores 1.
        click(row(poems, 0).findViewById(R.id.imageViewFavQuoteLike));
        assertEquals("0", text(row(poems, 0), R.id.txtFavQuoteLikeCount));
        assertEquals(R.drawable.heartnot, drawableOf(row(poems, 0).findViewById(R.id.imageViewFavQuoteLike)));
        click(row(poems, 0).findViewById(R.id.imageViewFavQuoteLike));
        assertEquals("1", text(row(poems, 0), R.id.txtFavQuoteLikeCount));

        click(row(poems, 0).findViewById(R.id.imageViewFavQuoteShare));
        // The shared text is the poet and poem name, a blank line, the poem text and the app link.
        assertEquals("William Wordsworth - Daffodils\n\n" + latest.text + " https://link.example/app", sharedText(activity));
        click(row(poems, 0).findViewById(R.id.txtFavQuoteName1));
        assertEquals("111", fragment(activity, "poem").getArguments().getString("POEM_ID"));
        activity.onBackPressed();
        idle();

        // Page 1 holds the poets. Its only row is Robert Frost, favourited above as id 103, and a
        // click opens the author fragment with that id.
        ListView poets = page(profile, 1, R.id.listViewFavoriteMovies);
        assertEquals(1, poets.getAdapter().getCount() - 1);
        assertEquals("Robert Frost", ((FavoriteAuthorsListItem) poets.getAdapter().getItem(0)).name);
        shadowOf(poets).performItemClick(0);
        idle();
        assertEquals("103", fragment(activity, "author").getArguments().getString("AUTHOR_ID"));
    }

    /**
     * Once signed in, the list shows only the poem saved for DEV_ID after sign-in, not poem 101
     * saved for a1b2c3d4e5f60718 before it. A FragmentFavorites pushed by hand hosts the same two
     * pages as the profile.
     */
    @Test
    public void favouritesFollowTheSignedInUserAndTheOtherVersionHostsTheSameTabs() {
        new DBFunctions().setLikeFav("a1b2c3d4e5f60718", "1", "2", "101");
        ActivityHome activity = signedIn();
        new DBFunctions().setLikeFav(Constants.DEV_ID, "1", "2", "112");
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new FragmentFavorites(), "favorites").addToBackStack("favorites").commit();
        idle();

        ListView poems = page(fragment(activity, "favorites"), 0, R.id.listViewFavoriteQuotes);
        assertEquals(1, poems.getAdapter().getCount() - 1);
        assertEquals("112", ((FavoritePoemsListItem) poems.getAdapter().getItem(0)).poemID);
        ListView poets = page(fragment(activity, "favorites"), 1, R.id.listViewFavoriteMovies);
        // No poet was favourited, so the poets page shows its empty panel, found through the
        // list's parent view.
        assertEquals(View.VISIBLE, ((View) poets.getParent()).findViewById(R.id.panel_no_fav_movie).getVisibility());
    }

    /**
     * Settings opens from the menu as a FragmentSettings. Back returns to the profile before
     * log-out is tried.
     */
    @Test
    public void logOutAfterConfirmingRestartsSignedOutAndSettingsOpens() {
        ActivityHome activity = signedIn();
        click(activity.findViewById(R.id.action_favorites));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        assertTrue(fragment(activity, "settings") instanceof FragmentSettings);
        activity.onBackPressed();
        idle();

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // Log-out asks for confirmation first. Only the positive button goes on to sign out, clear
        // userID and this device's fbId, and restart ActivityHome.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", Constants.userID);
        assertEquals("", server.devices.get(Constants.DEV_ID).fbId);
        assertEquals(ActivityHome.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
