/*
 * Fills the authors tab with every author the server returns. onCreateView inflates the
 * favorite-authors layout, attaches an empty AuthorsAdapter and starts a background load. That
 * load fetches the authors JSON, hides the loading panel, appends one row per author and shows the
 * empty panel when no rows exist. Tapping a row opens that author's poems through
 * AMLFunctions.gotoAuthor. The view and adapter fields are shared between onCreateView and the
 * task, so both must be set before the task is started.
 */
package com.valtevik.siirler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.GlideApp;
import com.valtevik.siirler.ListItems.FavoriteAuthorsListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authors tab: every author from get_authors in one list; a row opens the author's page.
 */
public class FragmentAuthors extends Fragment {
    /**
     * Kept in a field so the task's onPostExecute can still find the loading and empty panels
     * after onCreateView has returned.
     */
    private View view;
    private AuthorsAdapter authorsAdapter;
    private DBFunctions dbFunctions = new DBFunctions();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each creation of this tab counts toward the interstitial frequency, so an ad may appear
        // as the tab opens.
        AMLFunctions.showInterstitialAd(getActivity());
        AMLFunctions.firebasePage(getContext(), getActivity(), "Authors");

        view = inflater.inflate(R.layout.fragment_favorite_authors, container, false);
        // The layout and view IDs are those of the favorites list, reused here to show all
        // authors.
        ListView listViewAuthors = view.findViewById(R.id.listViewFavoriteMovies);
        authorsAdapter = new AuthorsAdapter(getContext(), new ArrayList<FavoriteAuthorsListItem>());
        listViewAuthors.setAdapter(authorsAdapter);
        listViewAuthors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View row, int position, long id) {
                FavoriteAuthorsListItem author = authorsAdapter.getItem(position);
                AMLFunctions.gotoAuthor(getActivity(), author.authorID, author.name);
            }
        });

        // Started last, after the view and adapter are in place, because onPostExecute writes to
        // both.
        getAuthors();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getResources fails on a detached fragment, so the title is set only while the fragment
        // is added; it goes on the action bar shared through Constants.
        if (isAdded()) {
            Constants.actionBar.setTitle(getResources().getString(R.string.title_authors));
        }
    }

    private void getAuthors() {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                // A blocking network call, so it runs on the task's background thread.
                return dbFunctions.getAuthors(Constants.DEV_ID);
            }

            @Override
            protected void onPostExecute(String result) {
                view.findViewById(R.id.loadingPanel_favMovie).setVisibility(View.GONE);
                try {
                    // Expects an object whose "authors" array holds entries with ID, Name and
                    // Year. A reply that is not such JSON throws, the stack trace is printed, and
                    // only the rows added before the failure remain.
                    JSONArray authors = new JSONObject(result).getJSONArray("authors");
                    for (int i = 0; i < authors.length(); i++) {
                        JSONObject author = authors.getJSONObject(i);
                        // The like count "0" and not-liked fill fields that the favorites layout
                        // uses; this adapter hides those views.
                        authorsAdapter.add(new FavoriteAuthorsListItem(author.getString("ID"), author.getString("Name"),
                                author.getString("Year"), "0", false));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the catch as well, so a failed or empty reply shows the no-items
                // panel instead of a blank list.
                view.findViewById(R.id.panel_no_fav_movie).setVisibility(authorsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
        new GetDataJSON().execute();
    }

    /**
     * Passes 0 as the row resource because getView inflates its own layout.
     */
    public class AuthorsAdapter extends ArrayAdapter<FavoriteAuthorsListItem> {
        public AuthorsAdapter(Context context, ArrayList<FavoriteAuthorsListItem> authors) {
            super(context, 0, authors);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoriteAuthorsListItem author = getItem(position);
            // A recycled row is reused as it is, so every field below is reset and no value from
            // its previous author stays visible.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_authors, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.txtFavMovieName1)).setText(author.name);
            ((TextView) convertView.findViewById(R.id.txtFavMovieYear)).setText(author.year);
            // The count and heart views belong to the shared favorites row and are hidden for
            // plain authors.
            convertView.findViewById(R.id.txtMovieFavCount).setVisibility(View.GONE);
            convertView.findViewById(R.id.imgMovieFavorite).setVisibility(View.GONE);
            // The image URL is the author image base plus the ID and ".jpg"; for example, ID 42
            // gives AUTHOR_IMAGE_URL + "42.jpg". The author drawable shows while the image loads.
            GlideApp.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + author.authorID + ".jpg")
                    .placeholder(R.drawable.author).into((ImageView) convertView.findViewById(R.id.imgFavMoviePoster));
            return convertView;
        }
    }
}
