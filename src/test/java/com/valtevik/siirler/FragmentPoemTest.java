/*
 * Robolectric tests of the poem page opened from the home list. They cover its header and likes,
 * the comments page with paging and a signed-in user's own comments, and recordings that are
 * listed, played, seeked, shared and deleted. They also cover playback and recording that fail or
 * end, and a review prompt. Comments are seeded on the server through DBFunctions as another
 * device. Dialogs are reached through ShadowDialog's latest dialog, so each lookup must come right
 * after the click that showed it.
 */
package com.valtevik.siirler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.ListItems.CommentListItem;
import com.valtevik.siirler.ListItems.MainListItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

public class FragmentPoemTest extends AppTest {

    /** ActivityHome with the first listed poem's page opened from its row. */
    private ActivityHome openFirstPoem() {
        // Each call builds a new ActivityHome through launch; a test that calls it again works on
        // the new activity from then on.
        ActivityHome activity = launch();
        ListView list = activity.findViewById(R.id.homeListView);
        click(row(list, 1).findViewById(R.id.txtMainItemName1));
        return activity;
    }

    private static View header(ActivityHome activity) {
        // Child 0 of the page's list is the header row with the name, author, like, comment and
        // record controls, and the poem text is child 1. This holds only while the list is at its
        // top.
        return ((ListView) fragment(activity, "poem").getView().findViewById(R.id.lstMovieQuotes)).getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself before its children and returns the first
        // match, or null. It reaches the EditText inside a dialog without knowing the dialog's
        // layout.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The comments page of the poem the activity shows, opened from its header. */
    private static View openComments(ActivityHome activity) {
        click(header(activity).findViewById(R.id.imgMovieComments));
        // The comments icon adds the page under the tag comments; its root view holds the list and
        // the new comment icon.
        return fragment(activity, "comments").getView();
    }

    /** Eleven comments from another device, "comment 1" first, on the poem the activity shows. */
    private static String addElevenComments(ActivityHome activity) {
        String poemID = fragment(activity, "poem").getArguments().getString("POEM_ID");
        // Eleven is one more than a page of ten, so the comments page needs a second request. The
        // comments belong to another device, so a signed-in user owns none of them.
        for (int i = 1; i <= 11; i++) {
            new DBFunctions().setComment("other-device", poemID, "comment " + i, "");
        }
        return poemID;
    }

    /** An empty record of the first listed poem, with recording allowed. */
    private static File newRecordOfFirstPoem(ActivityHome activity) throws IOException {
        // Granting the permission up front keeps the recording path from asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainListItem item = (MainListItem) ((ListView) activity.findViewById(R.id.homeListView)).getAdapter().getItem(1);
        // The name is the poem id, the poem name and a time written with underscores, joined by
        // bars.
        File record = new File(activity.getFilesDir(), item.poemID + "|" + item.name + "|18 Dec 2026 10_15_30.mp3");
        // createNewFile returns false when the file already exists, so this also checks that the
        // files dir starts empty.
        assertTrue(record.createNewFile());
        return record;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void poemPageShowsTheServersPoemAndLikes() throws Exception {
        ActivityHome activity = launch();
        ListView list = activity.findViewById(R.id.homeListView);
        String poemID = ((MainListItem) list.getAdapter().getItem(1)).poemID;
        // A comment added before opening makes the header's comment count 1.
        new DBFunctions().setComment("other-device", poemID, "lovely", "");
        click(row(list, 1).findViewById(R.id.txtMainItemName1));
        JSONObject poem = FragmentHomeTest.poemOnServer(poemID);
        ListView page = fragment(activity, "poem").getView().findViewById(R.id.lstMovieQuotes);
        View header = header(activity);

        assertEquals(activity.getString(R.string.poem), activity.getSupportActionBar().getTitle());
        assertEquals(poem.getString("PoemName"), text(header, R.id.txtPoemName));
        assertEquals(poem.getString("AuthorName"), text(header, R.id.txtAuthorName));
        assertEquals(poem.getString("Text"), text(page.getChildAt(1), R.id.list_item_quote));
        assertEquals(poem.getString("LikeCount"), text(header, R.id.txtMovieFavCount));
        assertEquals(R.drawable.heartnot, FragmentHomeTest.drawableOf(header.findViewById(R.id.imgMovieFavorite)));
        assertEquals("1", text(header, R.id.txtCommentCount));
        assertTrue(((ImageView) header.findViewById(R.id.imgMoviePoster)).getDrawable() != null);

        click(header.findViewById(R.id.imgMovieFavorite));
        // A like shows at once as count plus one and the full heart, and the server's IsLiked
        // turns 1; a second tap undoes all three.
        assertEquals(String.valueOf(poem.getInt("LikeCount") + 1), text(header, R.id.txtMovieFavCount));
        assertEquals(R.drawable.heart, FragmentHomeTest.drawableOf(header.findViewById(R.id.imgMovieFavorite)));
        assertEquals("1", FragmentHomeTest.poemOnServer(poemID).getString("IsLiked"));

        click(header.findViewById(R.id.imgMovieFavorite));
        assertEquals(poem.getString("LikeCount"), text(header, R.id.txtMovieFavCount));
        assertEquals(R.drawable.heartnot, FragmentHomeTest.drawableOf(header.findViewById(R.id.imgMovieFavorite)));
        assertEquals("0", FragmentHomeTest.poemOnServer(poemID).getString("IsLiked"));

        click(header.findViewById(R.id.txtAuthorName));
        assertEquals(poem.getString("AuthorID"), fragment(activity, "author").getArguments().getString("AUTHOR_ID"));
    }

    @Test
    public void commentsPageByTenAndOnlyASignedInUserAddsAndDeletesOwn() throws Exception {
        ActivityHome activity = openFirstPoem();
        String poemID = addElevenComments(activity);
        View comments = openComments(activity);
        ListView list = comments.findViewById(R.id.lstMovieComments);
        // The comments list has one row besides the comments, so the first page shows 10 of the
        // 11, newest first.
        assertEquals(10, list.getAdapter().getCount() - 1);
        assertEquals("comment 11", ((CommentListItem) list.getAdapter().getItem(0)).comment);
        FragmentHomeTest.scrollToEnd(list);
        assertEquals(11, list.getAdapter().getCount() - 1);
        // row scrolls back to the top; another device's comment has no author name to show and no
        // delete button.
        assertEquals(activity.getString(R.string.noname), text(row(list, 0), R.id.txtAuthor));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btnDelete).getVisibility());

        click(comments.findViewById(R.id.imgNewComment));
        assertEquals(activity.getString(R.string.sign_to_comment), ShadowToast.getTextOfLatestToast());

        // The page is opened again after signing in, and the tests use the new list from here on.
        String uid = signInKnownUser();
        activity = openFirstPoem();
        comments = openComments(activity);
        list = comments.findViewById(R.id.lstMovieComments);
        click(comments.findViewById(R.id.imgNewComment));
        // The ampersand, percent and hash signs must come back unchanged in the row and on the
        // server.
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText("A fine poem & 100% #1");
        // In this dialog the negative button is the one that sends the comment.
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("A fine poem & 100% #1", text(row(list, 0), R.id.txtComment));
        assertEquals("ada", text(row(list, 0), R.id.txtAuthor));
        // The newest comment on the server carries the text and the uid that signInKnownUser
        // returned.
        JSONArray onServer = new JSONObject(new DBFunctions().getComments(poemID, 0, 1)).getJSONArray("comments");
        assertEquals("A fine poem & 100% #1", onServer.getJSONObject(0).getString("Comment"));
        assertEquals(uid, onServer.getJSONObject(0).getString("FirebaseID"));

        click(comments.findViewById(R.id.imgNewComment));
        // Sending the dialog with no text adds nothing: the list still holds 11 comments and the
        // new one stays first.
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(11, list.getAdapter().getCount() - 1);
        assertEquals("A fine poem & 100% #1", text(row(list, 0), R.id.txtComment));

        click(row(list, 0).findViewById(R.id.btnDelete));
        // The positive button confirms the delete. The server's count, trimmed of surrounding
        // whitespace, is back to 11.
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("comment 11", ((CommentListItem) list.getAdapter().getItem(0)).comment);
        assertEquals("11", new DBFunctions().getCommentCount(poemID).trim());
    }

    @Test
    public void commentsAddedOrDeletedShiftTheNextPage() throws Exception {
        signInKnownUser();
        ActivityHome activity = openFirstPoem();
        addElevenComments(activity);
        View comments = openComments(activity);
        // With the user's own comment the server holds 12, newest first: the first page is Mine
        // and comments 11 to 3.
        click(comments.findViewById(R.id.imgNewComment));
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText("Mine");
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        ListView list = comments.findViewById(R.id.lstMovieComments);
        // The next page must start after the ten rows shown, adding comments 2 and 1 for 12 rows,
        // none repeated or skipped.
        FragmentHomeTest.scrollToEnd(list);
        assertEquals(12, list.getAdapter().getCount() - 1);

        list = openComments(openFirstPoem()).findViewById(R.id.lstMovieComments);
        // Deleting Mine leaves comments 11 to 2 on the first page, so the next page must start one
        // earlier, at comment 1, which lands at position 10.
        click(row(list, 0).findViewById(R.id.btnDelete));
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        FragmentHomeTest.scrollToEnd(list);
        assertEquals(11, list.getAdapter().getCount() - 1);
        assertEquals("comment 1", ((CommentListItem) list.getAdapter().getItem(10)).comment);

        // A comment sent before a delete is confirmed, and answered first, moves no other row out.
        comments = openComments(openFirstPoem());
        list = comments.findViewById(R.id.lstMovieComments);
        click(comments.findViewById(R.id.imgNewComment));
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText("First");
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // These clicks skip idling, so the request sending Second still waits when the delete of
        // First is confirmed, and runs before it.
        comments.findViewById(R.id.imgNewComment).performClick();
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText("Second");
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Child 0 is the row of First, the newest answered comment, since the list is still at its
        // top.
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Second", ((CommentListItem) list.getAdapter().getItem(0)).comment);
        assertEquals("comment 11", ((CommentListItem) list.getAdapter().getItem(1)).comment);
    }

    @Test
    public void recordingsAreListedPlayedSeekedSharedAndDeleted() throws Exception {
        ActivityHome activity = launch();
        File record = newRecordOfFirstPoem(activity);
        // A file of another poem, which this poem's records list must leave out, so the list shows
        // one row.
        assertTrue(new File(activity.getFilesDir(), "other|Other|18 Dec 2026 09_00_00.mp3").createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        click(row(activity.findViewById(R.id.homeListView), 1).findViewById(R.id.txtMainItemName1));

        click(header(activity).findViewById(R.id.imgRecord));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Starting a recording closes the dialog and shows the recording bar in the header.
        // Stopping hides the bar and shows the dialog again.
        click(dialog.findViewById(R.id.imgStartRecording));
        assertEquals(View.VISIBLE, header(activity).findViewById(R.id.lytRecording).getVisibility());
        assertFalse(dialog.isShowing());
        click(header(activity).findViewById(R.id.imgStopRecording));
        assertEquals(View.GONE, header(activity).findViewById(R.id.lytRecording).getVisibility());

        ListView records = dialog.findViewById(R.id.lstRecords);
        assertTrue(dialog.isShowing());
        assertEquals(1, records.getAdapter().getCount());
        View row = records.getChildAt(0);
        // The time part of the file name is shown with colons in place of underscores.
        assertEquals("18 Dec 2026 10:15:30", text(row, R.id.txtRecordDate));
        assertEquals("1:05", text(row, R.id.txtLength));

        click(row.findViewById(R.id.txtRecordDate));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_player).getVisibility());
        assertEquals("1:05", text(dialog.findViewById(R.id.layout_player), R.id.txtFinishTime));
        // Tapping a row opens the player and starts playing, so the button shows the pause icon;
        // tapping it pauses and shows play.
        assertEquals(R.drawable.pause, FragmentHomeTest.drawableOf(dialog.findViewById(R.id.imgPlay)));
        click(dialog.findViewById(R.id.imgPlay));
        assertEquals(R.drawable.play, FragmentHomeTest.drawableOf(dialog.findViewById(R.id.imgPlay)));
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        seekBar.setProgress(30000);
        // Setting progress is not a finished drag, so the stop-tracking callback is made by hand.
        // Seeking to 30000 ms, that is 0:30, resumes play.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(R.drawable.pause, FragmentHomeTest.drawableOf(dialog.findViewById(R.id.imgPlay)));
        assertTrue(text(dialog.findViewById(R.id.layout_player), R.id.txtCurrentTime).startsWith("0:30"));

        click(row.findViewById(R.id.img_share_record));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser whose inner intent carries a content Uri from the app's
        // FileProvider, with the package as authority and the file name as last segment.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valtevik.siirler", stream.getAuthority());
        assertEquals(record.getName(), stream.getLastPathSegment());

        click(row.findViewById(R.id.img_delete_record));
        // Confirming removes the file itself, empties the list and shows the record_deleted toast.
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(record.exists());
        assertEquals(0, records.getAdapter().getCount());
        assertEquals(activity.getString(R.string.record_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecordThatCantBePlayedOpensNoPlayerAndLeavingTheAppEndsARecording() throws Exception {
        ActivityHome activity = launch();
        File record = newRecordOfFirstPoem(activity);
        ShadowMediaPlayer.addException(DataSource.toDataSource(record.getAbsolutePath()), new IOException("unreadable"));
        click(row(activity.findViewById(R.id.homeListView), 1).findViewById(R.id.txtMainItemName1));

        click(header(activity).findViewById(R.id.imgRecord));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(((ListView) dialog.findViewById(R.id.lstRecords)).getChildAt(0).findViewById(R.id.txtRecordDate));
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_player).getVisibility());

        click(dialog.findViewById(R.id.imgStartRecording));
        assertEquals(View.VISIBLE, header(activity).findViewById(R.id.lytRecording).getVisibility());
        // Pausing and stopping the activity while recording ends the recording, so after it comes
        // back the recording bar is hidden.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(View.GONE, header(activity).findViewById(R.id.lytRecording).getVisibility());

        // The records tab, opened from the action bar, also leaves its player hidden for the same
        // record.
        click(activity.findViewById(R.id.action_records));
        View tab = fragment(activity, "records").getView();
        click(row(tab.findViewById(R.id.recordsListView), 0).findViewById(R.id.layoutName));
        assertEquals(View.GONE, tab.findViewById(R.id.layout_player).getVisibility());
    }

    @Test
    public void theFifthLaunchAsksForAReviewAndYesOpensTheStore() {
        // The first four openings, each on a new launch, show no AlertDialog and so no review
        // prompt.
        for (int launch = 1; launch < 5; launch++) {
            openFirstPoem();
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
        ActivityHome activity = openFirstPoem();
        AlertDialog review = latestDialog();
        assertEquals(activity.getString(R.string.review_question),
                ((TextView) review.findViewById(android.R.id.message)).getText().toString());
        click(review.getButton(DialogInterface.BUTTON_POSITIVE));
        // Yes starts an intent whose data is the store's details page for the app's package.
        assertEquals("market://details?id=com.valtevik.siirler", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
