package com.valtevik.siirler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.ListItems.MainListItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ActivityHomeTest extends AppTest {

    /** The fragment whose view is the top-most one showing in the container. */
    static Fragment shownTab(ActivityHome activity) {
        ViewGroup container = activity.findViewById(R.id.container);
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment.getView() == container.getChildAt(i) && fragment.getView().getVisibility() == View.VISIBLE) {
                    return fragment;
                }
            }
        }
        return null;
    }

    @Test
    public void launcherShowsHomeAndEachBottomBarItemItsTab() {
        ActivityHome activity = launch();

        assertTrue(shownTab(activity) instanceof FragmentHome);
        assertEquals(activity.getString(R.string.title_home), activity.getSupportActionBar().getTitle());

        int[] items = {R.id.action_trending, R.id.action_authors, R.id.action_records, R.id.action_favorites, R.id.action_home};
        Class<?>[] tabs = {FragmentTrending.class, FragmentAuthors.class, FragmentRecords.class, FragmentProfile.class, FragmentHome.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            idle();
            assertSame(tabs[i], shownTab(activity).getClass());
            assertSame(Constants.mainFragments.get((i + 1) % 5), shownTab(activity));
        }
    }

    @Test
    public void homeListsTheServersFirstDailyPageAndARandomPoem() throws Exception {
        ActivityHome activity = launch();

        JSONArray firstPage = new JSONObject(new DBFunctions().getDailyQuotes(0, 10, Constants.DEV_ID)).getJSONArray("daily_quotes");
        ListView list = activity.findViewById(R.id.homeListView);
        assertEquals(10, list.getAdapter().getCount() - 2);
        for (int i = 0; i < 10; i++) {
            assertEquals(firstPage.getJSONObject(i).getString("Name"), ((MainListItem) list.getAdapter().getItem(i + 1)).name);
        }
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/data/poems.tsv")), StandardCharsets.UTF_8);
        String randomName = ((TextView) activity.findViewById(R.id.txtRandomName1)).getText().toString();
        assertTrue(randomName, seed.contains("\t" + randomName + "\t"));
    }
}
