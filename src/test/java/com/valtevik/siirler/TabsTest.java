/*
 * Covers the bottom bar's authors, trending and records tabs and the screens they open, under
 * Robolectric against PoemServer. Other test classes reuse the static helpers text and page. page
 * moves a fragment's ViewPager and returns the list of the child now shown. names reads item names
 * from a list, leaving out footer rows. Some tests shape the server to reach paging edge cases:
 * extra data rows, a stopped first page, or replies held until the screen is gone. The records
 * tests create empty files named id|name|date.mp3 in the files dir and give them durations through
 * ShadowMediaPlayer.
 */
package com.valtevik.siirler;

import static com.valtevik.siirler.FragmentHomeTest.drawableOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.IndexableListView;
import com.valtevik.siirler.ListItems.FavoriteAuthorsListItem;
import com.valtevik.siirler.ListItems.FavoritePoemsListItem;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import stubserver.PoemServer;

public class TabsTest extends AppTest {

    /**
     * Reads a TextView's text by id. The cast fails if the id names another kind of view.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list of the pager's page, after the page is shown. */
    static ListView page(Fragment tabs, int position, int listId) {
        ((ViewPager) tabs.getView().findViewById(R.id.pager)).setCurrentItem(position);
        // Idling lets the pager attach and show the chosen page before the children are searched.
        idle();
        for (Fragment child : tabs.getChildFragmentManager().getFragments()) {
            View list = child.getView() == null ? null : child.getView().findViewById(listId);
            // The pager keeps neighbouring pages built, and they may use the same list id.
            // isMenuVisible singles out the page the pager has made current.
            if (list != null && child.isMenuVisible()) {
                return (ListView) list;
            }
        }
        // Null when no shown child holds the list.
        return null;
    }

    private static String[] names(ListView list, boolean poems) {
        // Footer rows are left out, so the array holds data items only.
        String[] names = new String[list.getAdapter().getCount() - list.getFooterViewsCount()];
        for (int i = 0; i < names.length; i++) {
            Object item = list.getAdapter().getItem(i);
            // The poems flag picks the item type to cast to. A mismatch throws ClassCastException.
            names[i] = poems ? ((FavoritePoemsListItem) item).poemName : ((FavoriteAuthorsListItem) item).name;
        }
        return names;
    }

    private static Fragment authorsTab() {
        // The authors tab is reached through the static Constants.frgAuthor rather than by
        // fragment tag.
        return Constants.frgAuthor;
    }

    /**
     * Under the tr qualifier the tab lists the five Turkish authors in this order. A row click
     * passes both AUTHOR_ID and AUTHOR_NAME.
     */
    @Test
    @Config(qualifiers = "tr")
    public void authorsTabListsAllAuthorsAndARowOpensTheAuthor() {
        ActivityHome activity = launch();
        click(activity.findViewById(R.id.action_authors));
        ListView list = authorsTab().getView().findViewById(R.id.listViewFavoriteMovies);
        assertEquals("Şairler", activity.getSupportActionBar().getTitle());
        assertArrayEquals(new String[]{"Ayla Deniz", "Kemal Yıldız", "Mert Ilgaz", "Selin Aksoy", "Yunus Emre"}, names(list, false));

        // Row 3 is Selin Aksoy, whose id is 4.
        shadowOf(list).performItemClick(3);
        idle();
        assertEquals("4", fragment(activity, "author").getArguments().getString("AUTHOR_ID"));
        assertEquals("Selin Aksoy", fragment(activity, "author").getArguments().getString("AUTHOR_NAME"));
    }

    @Test
    @Config(qualifiers = "tr")
    public void authorPageShowsTheAuthorWithLetterSectionsAndLikes() {
        ActivityHome activity = launch();
        click(activity.findViewById(R.id.action_authors));
        shadowOf((ListView) authorsTab().getView().findViewById(R.id.listViewFavoriteMovies)).performItemClick(0);
        idle();
        View page = fragment(activity, "author").getView();
        assertEquals("Ayla Deniz", text(page, R.id.txtAuthorName));
        assertEquals("1950", text(page, R.id.txtAuthorYear));
        assertEquals("0", text(page, R.id.txtMovieFavCount));
        assertEquals(R.drawable.favoritenot, drawableOf(page.findViewById(R.id.imgMovieFavorite)));

        IndexableListView poems = page.findViewById(R.id.moviesListView);
        // The list wraps its adapter for header and footer rows, so the SectionIndexer is the
        // wrapped adapter.
        SectionIndexer sections = (SectionIndexer) ((android.widget.HeaderViewListAdapter) poems.getAdapter()).getWrappedAdapter();
        // Sections are the poem names' first letters: Ç, D and Ş. Section 1 (D) starts at position
        // 1 and section 2 (Ş) at position 2. Position 2, the row named Şafak, maps back to section
        // 2.
        assertArrayEquals(new Object[]{"Ç", "D", "Ş"}, sections.getSections());
        assertEquals(1, sections.getPositionForSection(1));
        assertEquals(2, sections.getPositionForSection(2));
        assertEquals(2, sections.getSectionForPosition(2));
        assertEquals("Şafak", text(row(poems, 2), R.id.txtCatMovieName1));

        // The favourite toggles the count from 0 to 1 and back to 0, switching the icon each time.
        click(page.findViewById(R.id.imgMovieFavorite));
        assertEquals("1", text(page, R.id.txtMovieFavCount));
        assertEquals(R.drawable.favorite, drawableOf(page.findViewById(R.id.imgMovieFavorite)));
        click(page.findViewById(R.id.imgMovieFavorite));
        assertEquals("0", text(page, R.id.txtMovieFavCount));
        assertEquals(R.drawable.favoritenot, drawableOf(page.findViewById(R.id.imgMovieFavorite)));

        // Position 2, Şafak, is poem 4.
        shadowOf(poems).performItemClick(2);
        idle();
        assertEquals("4", fragment(activity, "poem").getArguments().getString("POEM_ID"));

        // A scroll to the end before the reply arrives asks again, and the second reply adds nothing.
        activity.onBackPressed();
        idle();
        // Holds both the author page's first request and the end-of-list request. After both
        // replies the list still has 3 rows, so the second reply appended nothing.
        List<Runnable> requests = holdRequests();
        shadowOf((ListView) authorsTab().getView().findViewById(R.id.listViewFavoriteMovies)).performItemClick(0);
        idle();
        scrollStops(fragment(activity, "author").getView().findViewById(R.id.moviesListView));
        answer(requests);
        poems = fragment(activity, "author").getView().findViewById(R.id.moviesListView);
        assertEquals(3, poems.getAdapter().getCount() - 1);
        assertArrayEquals(new Object[]{"Ç", "D", "Ş"}, ((SectionIndexer) ((android.widget.HeaderViewListAdapter) poems.getAdapter()).getWrappedAdapter()).getSections());
    }

    @Test
    @Config(qualifiers = "tr")
    public void anAuthorsTenPoemsAreTheWholeListAndScrollingAddsNone() throws Exception {
        // The server restarts on a temp copy of the data, so the shared data directory stays
        // unchanged.
        server.stop();
        Path data = Files.createTempDirectory("data");
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        // Appends seven tr rows, poems 21 to 27, to the copy's poems.tsv. After them the first
        // author's list shows exactly ten rows, one full page.
        for (int poem = 21; poem <= 27; poem++) {
            Files.write(data.resolve("poems.tsv"), ("tr\t" + poem + "\t2\tEk " + poem + "\tDize\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        }
        server = new PoemServer(PORT, data);
        ActivityHome activity = launch();
        click(activity.findViewById(R.id.action_authors));
        shadowOf((ListView) authorsTab().getView().findViewById(R.id.listViewFavoriteMovies)).performItemClick(0);
        idle();
        IndexableListView poems = fragment(activity, "author").getView().findViewById(R.id.moviesListView);
        assertEquals(10, poems.getAdapter().getCount() - 1);
        FragmentHomeTest.scrollToEnd(poems);
        // The scroll's next page adds nothing. The last child, the footer, is then hidden.
        assertEquals(10, poems.getAdapter().getCount() - 1);
        assertEquals(View.GONE, poems.getChildAt(poems.getChildCount() - 1).getVisibility());
    }

    @Test
    public void trendingTabListsAllTimePoemsToLikeShareOpenAndPoets() {
        ActivityHome activity = launch();
        click(activity.findViewById(R.id.action_trending));
        Fragment trending = fragment(activity, "trending");
        ListView poems = page(trending, 0, R.id.listViewFavoriteQuotes);
        assertArrayEquals(new String[]{"Hope is the thing with feathers", "The Tyger", "Fire and Ice"}, names(poems, true));
        // The top all-time poem shows 3 likes. One tap raises it to 4 with the full heart, and a
        // second tap undoes that.
        assertEquals("3", text(row(poems, 0), R.id.txtFavQuoteLikeCount));

        click(row(poems, 0).findViewById(R.id.imageViewFavQuoteLike));
        assertEquals("4", text(row(poems, 0), R.id.txtFavQuoteLikeCount));
        assertEquals(R.drawable.heart, drawableOf(row(poems, 0).findViewById(R.id.imageViewFavQuoteLike)));
        click(row(poems, 0).findViewById(R.id.imageViewFavQuoteLike));
        assertEquals("3", text(row(poems, 0), R.id.txtFavQuoteLikeCount));
        assertEquals(R.drawable.heartnot, drawableOf(row(poems, 0).findViewById(R.id.imageViewFavQuoteLike)));

        click(row(poems, 1).findViewById(R.id.imageViewFavQuoteShare));
        // Row 1 is The Tyger, poem 105. Its share text has the same shape as on the profile's
        // favourites.
        FavoritePoemsListItem tyger = (FavoritePoemsListItem) poems.getAdapter().getItem(1);
        assertEquals("William Blake - The Tyger\n\n" + tyger.text + " https://link.example/app", sharedText(activity));
        click(row(poems, 1).findViewById(R.id.txtFavQuoteName1));
        assertEquals("105", fragment(activity, "poem").getArguments().getString("POEM_ID"));
        activity.onBackPressed();
        idle();

        // Page 1 lists poets with their favourite counts. Clicking William Blake opens author 102.
        ListView poets = page(trending, 1, R.id.listViewFavoriteMovies);
        assertArrayEquals(new String[]{"Emily Dickinson", "William Blake"}, names(poets, false));
        assertEquals("1", text(row(poets, 0), R.id.txtMovieFavCount));
        shadowOf(poets).performItemClick(1);
        idle();
        assertEquals("102", fragment(activity, "author").getArguments().getString("AUTHOR_ID"));
    }

    @Test
    public void trendingByPeriodCountsOnlyTheLikesOfTheDayOrWeek() {
        ActivityHome activity = launch();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new FragmentTrendingPoemsType(), "poems_type").addToBackStack("poems_type").commit();
        idle();
        // The pages are day, week and all time. The top poem's count grows from 1 to 2 to 3 as the
        // window widens, and The Tyger has no like within the day.
        Fragment periods = fragment(activity, "poems_type");

        ListView daily = page(periods, 0, R.id.listViewFavoriteQuotes);
        assertArrayEquals(new String[]{"Hope is the thing with feathers", "Fire and Ice"}, names(daily, true));
        assertEquals("1", text(row(daily, 0), R.id.txtFavQuoteLikeCount));
        ListView weekly = page(periods, 1, R.id.listViewFavoriteQuotes);
        assertArrayEquals(new String[]{"Hope is the thing with feathers", "The Tyger", "Fire and Ice"}, names(weekly, true));
        assertEquals("2", text(row(weekly, 0), R.id.txtFavQuoteLikeCount));
        ListView allTime = page(periods, 2, R.id.listViewFavoriteQuotes);
        assertEquals("3", text(row(allTime, 0), R.id.txtFavQuoteLikeCount));
    }

    @Test
    public void trendingListsWhoseFirstPageFailedStillListTheNextPage() throws Exception {
        // Every list's first page fails with the server down. After the restart, twelve poems get
        // favourites from another device before each list scrolls.
        server.stop();
        ActivityHome activity = launch();
        click(activity.findViewById(R.id.action_trending));
        Fragment trending = fragment(activity, "trending");
        ListView allTime = page(trending, 0, R.id.listViewFavoriteQuotes);
        ListView poets = page(trending, 1, R.id.listViewFavoriteMovies);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new FragmentTrendingPoemsType(), "poems_type").addToBackStack("poems_type").commit();
        idle();
        ListView daily = page(fragment(activity, "poems_type"), 0, R.id.listViewFavoriteQuotes);
        ListView weekly = page(fragment(activity, "poems_type"), 1, R.id.listViewFavoriteQuotes);

        server = new PoemServer(PORT, Paths.get("stubs/server/data"));
        for (int poem = 101; poem <= 112; poem++) {
            new DBFunctions().setLikeFav("other-device", "1", "2", String.valueOf(poem));
        }
        for (ListView list : new ListView[]{allTime, poets, daily, weekly}) {
            scrollStops(list);
        }
        // Each poem list's next page holds 2 poems: the 12 favourited minus the 10 of the failed
        // first page. The poets list gets none.
        assertEquals(2, allTime.getAdapter().getCount() - 1);
        assertEquals(0, poets.getAdapter().getCount() - 1);
        assertEquals(2, daily.getAdapter().getCount() - 1);
        assertEquals(2, weekly.getAdapter().getCount() - 1);
    }

    @Test
    public void listsLeftBeforeTheirRepliesArriveDropThem() {
        ActivityHome activity = launch();
        new DBFunctions().setLikeFav(Constants.DEV_ID, "1", "2", "101");
        new DBFunctions().setLikeFav(Constants.DEV_ID, "1", "1", "103");
        List<Runnable> requests = holdRequests();
        Fragment search = SearchTest.search(activity, "a");
        activity.onBackPressed();
        idle();
        for (Fragment screen : new Fragment[]{new FragmentFavorites(), new FragmentTrendingPoemsType()}) {
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, screen, "screen").addToBackStack("screen").commit();
            idle();
            ((ViewPager) screen.getView().findViewById(R.id.pager)).setCurrentItem(1);
            idle();
            activity.onBackPressed();
            idle();
        }
        answer(requests);
        assertFalse(search.isAdded());
        assertTrue(ActivityHomeTest.shownTab(activity) instanceof FragmentHome);
    }

    @Test
    public void recordsIndexJumpsToEachPoemsLetterAndForgetsDeletedOnes() throws Exception {
        ActivityHome activity = launch();
        for (String name : new String[]{"4|Şafak|18 Dec 2026 10_15_30.mp3", "9|Kar|18 Dec 2026 11_00_00.mp3", "12|Bahar|17 Dec 2026 08_00_00.mp3"}) {
            File record = new File(activity.getFilesDir(), name);
            assertTrue(record.createNewFile());
            // The files are empty, so each one gets a 5000 ms duration for the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        click(activity.findViewById(R.id.action_records));
        ListView records = fragment(activity, "records").getView().findViewById(R.id.recordsListView);
        SectionIndexer index = (SectionIndexer) records.getAdapter();
        assertArrayEquals(new Object[]{"B", "K", "Ş"}, index.getSections());
        // Each section's start position holds a record whose name begins with that letter. Each
        // position maps back to its own letter's section.
        for (int section = 1; section < 3; section++) {
            String name = records.getAdapter().getItem(index.getPositionForSection(section)).toString();
            assertEquals(index.getSections()[section], name.split("[|]")[1].substring(0, 1));
        }
        int kar = -1;
        for (int position = 0; position < 3; position++) {
            String letter = records.getAdapter().getItem(position).toString().split("[|]")[1].substring(0, 1);
            assertEquals(letter, index.getSections()[index.getSectionForPosition(position)]);
            // Notes where Kar landed, since the list order is not taken from the order the files
            // were created in.
            kar = letter.equals("K") ? position : kar;
        }

        click(row(records, kar).findViewById(R.id.img_delete_record));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // After a pause and resume, the same indexer object no longer lists K.
        controller.pause().resume();
        idle();
        assertArrayEquals(new Object[]{"B", "Ş"}, index.getSections());
    }

    @Test
    @Config(qualifiers = "tr")
    public void recordsTabListsEveryRecordWithSectionsToPlaySeekShareAndDelete() throws Exception {
        ActivityHome activity = launch();
        File cinar = new File(activity.getFilesDir(), "3|Çınar|18 Dec 2026 10_15_30.mp3");
        File bahar = new File(activity.getFilesDir(), "12|Bahar|17 Dec 2026 08_00_00.mp3");
        assertTrue(cinar.createNewFile() && bahar.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bahar.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cinar.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        click(activity.findViewById(R.id.action_records));
        View tab = fragment(activity, "records").getView();
        ListView records = tab.findViewById(R.id.recordsListView);
        assertEquals(2, records.getAdapter().getCount());
        assertArrayEquals(new Object[]{"B", "Ç"}, ((SectionIndexer) records.getAdapter()).getSections());
        // The Bahar row is found by name, since the two files may list in either order.
        View row = row(records, records.getAdapter().getItem(0).equals(bahar.getName()) ? 0 : 1);
        assertEquals("Bahar", text(row, R.id.txtPoemName));
        // Underscores in the file's time show as colons.
        assertEquals("17 Dec 2026 08:00:00", text(row, R.id.txtRecordDate));
        // 125000 ms shows as 2:05.
        assertEquals("2:05", text(row, R.id.txtLength));

        // Tapping the name starts playback: the player shows name and date with the pause icon.
        // Tapping the play control pauses it.
        click(row.findViewById(R.id.layoutName));
        assertEquals("Bahar - 17 Dec 2026 08:00:00", text(tab, R.id.txt_playing_poem));
        assertEquals(R.drawable.pause, drawableOf(tab.findViewById(R.id.imgPlay)));
        click(tab.findViewById(R.id.imgPlay));
        assertEquals(R.drawable.play, drawableOf(tab.findViewById(R.id.imgPlay)));
        SeekBar seekBar = tab.findViewById(R.id.seekBar);
        // Seeking to 61000 ms and ending the touch moves the current time to 1:01 and resumes
        // playback, as the pause icon shows.
        seekBar.setProgress(61000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertTrue(text(tab, R.id.txtCurrentTime).startsWith("1:01"));
        assertEquals(R.drawable.pause, drawableOf(tab.findViewById(R.id.imgPlay)));

        click(row.findViewById(R.id.img_share_record));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The last segment of the shared stream is the record's file name.
        assertEquals(bahar.getName(), stream.getLastPathSegment());

        click(row.findViewById(R.id.img_delete_record));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Delete removes the file, drops the row, hides the player that was playing it, and shows
        // the record_deleted toast.
        assertFalse(bahar.exists());
        assertEquals(1, records.getAdapter().getCount());
        assertEquals(View.GONE, tab.findViewById(R.id.layout_player).getVisibility());
        assertEquals(activity.getString(R.string.record_deleted), ShadowToast.getTextOfLatestToast());
    }
}
