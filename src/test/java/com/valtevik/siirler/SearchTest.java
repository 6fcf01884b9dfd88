/*
 * Exercises search. search opens the menu's SearchView, submits a query and returns the fragment
 * tagged search, which holds a poems page and a poets page. Tests check each list's paging, clicks
 * through to poem and author fragments, the no-result panels, and paging after a first page failed
 * with the server stopped. TabsTest reuses search to start a search from outside.
 */
package com.valtevik.siirler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.ListItems.FavoriteAuthorsListItem;
import com.valtevik.siirler.ListItems.FavoritePoemsListItem;

import org.junit.Test;

import java.nio.file.Paths;

import stubserver.PoemServer;

public class SearchTest extends AppTest {

    /** The search menu item's SearchView, submitting the query. */
    static FragmentSearchResultType search(ActivityHome activity, String query) {
        shadowOf(activity).clickMenuItem(R.id.search);
        Constants.frgHome.searchView.setQuery(query, true);
        idle();
        return fragment(activity, "search");
    }

    @Test
    public void searchShowsPoemsAndPoetsTabsThatPage() {
        ActivityHome activity = launch();
        FragmentSearchResultType results = search(activity, "a");
        assertEquals(activity.getString(R.string.title_fragment_fav_type), activity.getSupportActionBar().getTitle());

        TabLayout tabs = results.getView().findViewById(R.id.tab_layout);
        assertEquals(activity.getString(R.string.poems), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.poets), tabs.getTabAt(1).getText().toString());

        ListView poems = results.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.listViewFavoriteQuotes);
        // The first page holds ten poems, and scrolling to the end brings the two further matches
        // for a, twelve in all. Each one has an a in its name or text.
        assertEquals(10, poems.getAdapter().getCount() - 1);
        FragmentHomeTest.scrollToEnd(poems);
        assertEquals(12, poems.getAdapter().getCount() - 1);
        for (int i = 0; i < 12; i++) {
            FavoritePoemsListItem poem = (FavoritePoemsListItem) poems.getAdapter().getItem(i);
            assertEquals(true, (poem.poemName + poem.text).toLowerCase().contains("a"));
        }
        click(FragmentHomeTest.row(poems, 0).findViewById(R.id.txtFavQuote));
        assertEquals(((FavoritePoemsListItem) poems.getAdapter().getItem(0)).poemID,
                fragment(activity, "poem").getArguments().getString("POEM_ID"));
        activity.onBackPressed();
        idle();

        ((ViewPager) results.getView().findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        ListView poets = results.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.listViewFavoriteMovies);
        assertEquals(4, poets.getAdapter().getCount() - 1);
        FavoriteAuthorsListItem poet = (FavoriteAuthorsListItem) poets.getAdapter().getItem(0);
        assertEquals("Christina Rossetti", poet.name);
        shadowOf(poets).performItemClick(0);
        idle();
        assertEquals(poet.authorID, fragment(activity, "author").getArguments().getString("AUTHOR_ID"));
    }

    @Test
    public void theEmptyPageAfterAFullLastPageLeavesThePoemsShown() {
        View page = search(launch(), "the").getChildFragmentManager().getFragments().get(0).getView();
        ListView poems = page.findViewById(R.id.listViewFavoriteQuotes);
        assertEquals(10, poems.getAdapter().getCount() - 1);
        FragmentHomeTest.scrollToEnd(poems);
        assertEquals(10, poems.getAdapter().getCount() - 1);
        assertEquals(View.GONE, page.findViewById(R.id.panel_no_fav_quote).getVisibility());
    }

    @Test
    public void afterAFailedFirstPageTheNextPageStillLists() throws Exception {
        // Both lists request their first page with the server down. A new server on the same port
        // then answers the next-page requests that scrolling starts.
        server.stop();
        FragmentSearchResultType results = search(launch(), "a");
        server = new PoemServer(PORT, Paths.get("stubs/server/data"));
        ListView poems = results.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.listViewFavoriteQuotes);
        ListView poets = results.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.listViewFavoriteMovies);
        scrollStops(poems);
        scrollStops(poets);
        // Of the 12 poems matching a, the failed first page held 10, leaving 2 on the second. All
        // four poets fit on the first page, so none come after it.
        assertEquals(2, poems.getAdapter().getCount() - 1);
        assertEquals(0, poets.getAdapter().getCount() - 1);
    }

    @Test
    public void aQueryWithNoMatchShowsTheNoResultPanels() {
        // zzz matches nothing, so each page shows its empty panel with the search-specific
        // message.
        FragmentSearchResultType results = search(launch(), "zzz");
        View poems = results.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals(View.VISIBLE, poems.findViewById(R.id.panel_no_fav_quote).getVisibility());
        assertEquals(results.getString(R.string.no_search_poem), ((TextView) poems.findViewById(R.id.textview_no_fav_quote)).getText().toString());
        View poets = results.getChildFragmentManager().getFragments().get(1).getView();
        assertEquals(View.VISIBLE, poets.findViewById(R.id.panel_no_fav_movie).getVisibility());
        assertEquals(results.getString(R.string.no_search_author), ((TextView) poets.findViewById(R.id.textview_no_fav_movie)).getText().toString());
    }
}
