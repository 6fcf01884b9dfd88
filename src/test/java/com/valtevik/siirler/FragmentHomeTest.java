package com.valtevik.siirler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.ListItems.MainListItem;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import stubserver.PoemServer;

public class FragmentHomeTest extends AppTest {

    /** The list scrolled to its end and come to rest there. */
    static void scrollToEnd(ListView list) {
        // Brings the row before the footer on screen first, so the scroll below only has to reveal
        // the last row.
        row(list, list.getCount() - 2);
        list.scrollListBy(list.getHeight());
        idle();
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        // The fragment's listener loads the next page when told the scroll came to rest, so that
        // callback is made by hand once the last row is known to be visible.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    /**
     * Resource id the view's current drawable was built from, which tells the heart icon from the
     * heartnot one.
     */
    static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static JSONObject poemOnServer(String poemID) throws Exception {
        return new JSONObject(new DBFunctions().getPoemData(poemID, Constants.DEV_ID)).getJSONObject("poem_data");
    }

    @Test
    public void dailyPoemsPageByTenUntilAShortPageHidesTheFooter() {
        ActivityHome activity = launch();
        ListView list = activity.findViewById(R.id.homeListView);
        // The adapter holds two rows besides the poems: the random poem card at position 0 and the
        // footer at the end. So the first page is ten poems.
        assertEquals(10, list.getAdapter().getCount() - 2);
        row(list, list.getCount() - 2);
        View footer = list.getChildAt(list.getChildCount() - 1);
        assertEquals(View.VISIBLE, footer.getVisibility());

        // The second page has two poems, 10 + 2 = 12, and a page shorter than ten hides the
        // footer.
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getCount() - 2);
        assertEquals(View.GONE, footer.getVisibility());

        // After a short page, another rest at the end adds no rows.
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getCount() - 2);
    }

    @Test
    public void randomPoemShowsNextLikesSharesAndOpens() throws Exception {
        ActivityHome activity = launch();
        TextView name = activity.findViewById(R.id.txtRandomName1);
        String first = name.getText().toString();
        // The next button may show the same poem again, so it is tapped until the name changes;
        // the bound of 30 taps ends the loop if it never does, and the assert then fails.
        for (int i = 0; i < 30 && name.getText().toString().equals(first); i++) {
            click(activity.findViewById(R.id.img_next_quote));
        }
        assertNotEquals(first, name.getText().toString());

        click(activity.findViewById(R.id.random_linear));
        // Tapping the card adds the poem page under the tag poem, whose POEM_ID argument ties the
        // card to a poem on the server.
        String poemID = fragment(activity, "poem").getArguments().getString("POEM_ID");
        assertEquals(name.getText().toString(), poemOnServer(poemID).getString("PoemName"));
        activity.onBackPressed();
        idle();

        ImageView like = activity.findViewById(R.id.random_like);
        click(like);
        assertEquals("1", poemOnServer(poemID).getString("IsLiked"));
        assertEquals(R.drawable.heart, drawableOf(like));
        click(like);
        assertEquals("0", poemOnServer(poemID).getString("IsLiked"));
        assertEquals(R.drawable.heartnot, drawableOf(like));

        click(activity.findViewById(R.id.random_share));
        JSONObject poem = poemOnServer(poemID);
        assertEquals(poem.getString("AuthorName") + " - " + poem.getString("PoemName") + "\n\n" + poem.getString("Text")
                + " https://app.example/share", sharedText(activity));
    }

    @Test
    public void listedPoemLikesSharesAndOpensThePoemOrTheAuthor() throws Exception {
        ActivityHome activity = launch();
        ListView list = activity.findViewById(R.id.homeListView);
        // Position 1 is the first listed poem, since position 0 is the random poem card.
        MainListItem item = (MainListItem) list.getAdapter().getItem(1);
        int before = Integer.parseInt(poemOnServer(item.poemID).getString("LikeCount"));

        click(row(list, 1).findViewById(R.id.imgMainItemLike));
        // The row is looked up again after each click rather than reusing the old view, so the
        // asserts read what the list shows now.
        View row = row(list, 1);
        assertEquals(String.valueOf(before + 1), poemOnServer(item.poemID).getString("LikeCount"));
        assertEquals(String.valueOf(before + 1), ((TextView) row.findViewById(R.id.txtMainItemLikeCount)).getText().toString());
        assertEquals(R.drawable.heart, drawableOf(row.findViewById(R.id.imgMainItemLike)));

        click(row.findViewById(R.id.imgMainItemLike));
        row = row(list, 1);
        assertEquals(String.valueOf(before), poemOnServer(item.poemID).getString("LikeCount"));
        assertEquals(String.valueOf(before), ((TextView) row.findViewById(R.id.txtMainItemLikeCount)).getText().toString());
        assertEquals(R.drawable.heartnot, drawableOf(row.findViewById(R.id.imgMainItemLike)));

        click(row.findViewById(R.id.imgMainItemShare));
        assertEquals(item.authorName + " - " + item.name + "\n\n" + item.text + " https://app.example/share", sharedText(activity));

        click(row(list, 1).findViewById(R.id.txtMainItemName1));
        assertEquals(item.poemID, fragment(activity, "poem").getArguments().getString("POEM_ID"));
        activity.onBackPressed();
        idle();
        click(row(list, 1).findViewById(R.id.txt_main_author));
        assertEquals(item.authorID, fragment(activity, "author").getArguments().getString("AUTHOR_ID"));
        assertEquals(item.authorName, fragment(activity, "author").getArguments().getString("AUTHOR_NAME"));
    }

    @Test
    public void likesAreTheDevicesSignedOutAndTheUsersSignedIn() throws Exception {
        ListView list = launch().findViewById(R.id.homeListView);
        MainListItem item = (MainListItem) list.getAdapter().getItem(1);
        int before = Integer.parseInt(item.likeCount);
        click(row(list, 1).findViewById(R.id.imgMainItemLike));

        // Once signed in, likes are the user's: the heart is empty even though the device liked
        // this poem.
        firebaseSignIn("ada@example.com", "Ada Lovelace");
        list = launch().findViewById(R.id.homeListView);
        assertEquals(R.drawable.heartnot, drawableOf(row(list, 1).findViewById(R.id.imgMainItemLike)));
        click(row(list, 1).findViewById(R.id.imgMainItemLike));
        // Both likes count: the device's gave before + 1, and the user's on top gives before + 2.
        assertEquals(String.valueOf(before + 2), ((TextView) row(list, 1).findViewById(R.id.txtMainItemLikeCount)).getText().toString());

        FirebaseAuth.getInstance().signOut();
        // Signed out again, the device's earlier like shows once more.
        list = launch().findViewById(R.id.homeListView);
        assertEquals(R.drawable.heart, drawableOf(row(list, 1).findViewById(R.id.imgMainItemLike)));
    }

    @Test
    public void anEmptyReplyShowsTheNoDataToastAndLaterPagesAndQuotesStillLoad() throws Exception {
        // With no server on the port, the first requests get no data and the null_json toast
        // shows.
        server.stop();
        ActivityHome activity = launch();
        assertEquals(activity.getString(R.string.null_json), ShadowToast.getTextOfLatestToast());

        // The restarted server must use AppTest.PORT, where the app's server setting points;
        // AppTest's After method stops this new instance.
        server = new PoemServer(AppTest.PORT, Paths.get("stubs/server/data"));
        ListView list = activity.findViewById(R.id.homeListView);
        // With no rows showing, a rest of the scroll loads a page from the restarted server, and
        // the stub data gives it two poems.
        scrollStops(list);
        assertEquals(2, list.getAdapter().getCount() - 2);
        // The random poem card at position 0 still gets its next button, so quotes load after the
        // failed start too.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.img_next_quote).getVisibility());
    }
}
