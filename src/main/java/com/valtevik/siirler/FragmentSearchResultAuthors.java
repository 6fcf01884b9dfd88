/*
 * Shows the authors that match a search text in a paged list, fetching ten at a time in the
 * background and opening an author's page when a row is tapped. onCreateView reads the
 * "searchText" argument, starts the first fetch and advances lastFetched by the page size at once.
 * The scroll listener starts the next fetch each time the list comes to rest with its footer in
 * view, until isLast is set. Each GetDataJSON task parses the "authors" array of its reply in
 * onPostExecute on the UI thread, creating the adapter on the first page and appending to it
 * afterwards.
 */
package com.valtevik.siirler;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class FragmentSearchResultAuthors extends Fragment {

    private RelativeLayout loadingLayout, layoutNoAuthor;
    private TextView textViewNoAuthor;
    private ListView listViewFavAuthor;
    private View footer;

    private ArrayList<FavoriteAuthorsListItem> arrayOfFavoriteAuthors;
    private FavoriteAuthorsAdapter favoriteAuthorsAdapter;
    View view;
    Activity titleChange;
    private String searchText, deviceID;
    private String myJSON;
    /**
     * Offset of the next page to request; raised by 10 as soon as a fetch is started, before its
     * reply arrives.
     */
    private int lastFetched;
    /**
     * Set once a reply holds a different number of authors than requested; from then on reaching
     * the end of the list fetches nothing more.
     */
    private boolean isLast;
    private DBFunctions dbFunctions = new DBFunctions();

    public FragmentSearchResultAuthors() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        searchText = getArguments().getString("searchText");

        view = inflater.inflate(R.layout.fragment_favorite_authors, container, false);
        listViewFavAuthor = view.findViewById(R.id.listViewFavoriteMovies);
        loadingLayout = view.findViewById(R.id.loadingPanel_favMovie);
        layoutNoAuthor = view.findViewById(R.id.panel_no_fav_movie);
        textViewNoAuthor = view.findViewById(R.id.textview_no_fav_movie);
        textViewNoAuthor.setText(getResources().getString(R.string.no_search_author));
        footer = inflater.inflate(R.layout.footer_main, null);
        // Added as not selectable, so taps on it reach no item listener; it still counts in
        // getCount, which the scroll check below relies on.
        listViewFavAuthor.addFooterView(footer, null, false);

        deviceID = Constants.getDeviceID(getContext());

        lastFetched = 0;
        isLast = false;
        getFavoriteAuthors(lastFetched, 10, true);
        lastFetched += 10;

        listViewFavAuthor.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so reaching position getCount() - 1 means the
                    // footer is on screen. Example: 10 authors plus the footer give a count of 11;
                    // once position 10 shows, the page from offset 10 is requested.
                    if (listViewFavAuthor.getLastVisiblePosition() >= listViewFavAuthor.getCount() - 1 && !isLast) {
                        getFavoriteAuthors(lastFetched, 10, false);
                        lastFetched += 10;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        listViewFavAuthor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // No header is added and the footer is last and not selectable, so list position i
                // is adapter position i.
                AMLFunctions.gotoAuthor(getActivity(), favoriteAuthorsAdapter.getItem(i).authorID, favoriteAuthorsAdapter.getItem(i).name);
            }
        });

        return view;
    }

    public void getFavoriteAuthors(final int from, final int count, final boolean _firstTry) {
        // Its from and count copy the method's arguments; doInBackground runs getSearchResults off
        // the UI thread and hands the raw reply to onPostExecute.
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from, count;

            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                String jsonData = dbFunctions.getSearchResults(searchText, 1, deviceID, from, count);
                return jsonData;
            }

            @Override
            protected void onPostExecute(String result) {
                // A reply that arrives after the screen was left has no views to fill.
                if (!isAdded())
                    return;
                myJSON = result;
                // A null or empty response shows the "no author" panel while no author is listed,
                // and no further page is marked as last.
                if (myJSON == null || myJSON.equals("")) {
                    if (_firstTry || favoriteAuthorsAdapter == null || favoriteAuthorsAdapter.isEmpty())
                        layoutNoAuthor.setVisibility(View.VISIBLE);
                } else {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(myJSON);
                        JSONArray peoples = jsonObj.getJSONArray("authors");

                        // This fresh list becomes the adapter's backing list only on the first
                        // try, or the first page that arrives after it failed. On later pages it is
                        // unused, and items are added to the existing adapter.
                        arrayOfFavoriteAuthors = new ArrayList<FavoriteAuthorsListItem>();

                        // Example with count 10: a reply of 7 authors ends paging and hides the
                        // footer; a reply of exactly 10 keeps it open, and a later reply of 0 then
                        // ends it.
                        if (peoples.length() != count) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }

                        // Created on the first try or when no earlier page produced an adapter, so
                        // a first page that failed does not stop a later page from building it.
                        if (_firstTry || favoriteAuthorsAdapter == null) {
                            favoriteAuthorsAdapter = new FavoriteAuthorsAdapter(getContext(), arrayOfFavoriteAuthors);
                            listViewFavAuthor.setAdapter(favoriteAuthorsAdapter);
                        }

                        if (peoples.length() > 0) {
                            layoutNoAuthor.setVisibility(View.GONE);
                        }

                        for (int i = 0; i < peoples.length(); i++) {
                            String id, name, year, movies;
                            name = peoples.getJSONObject(i).getString("Name");
                            id = peoples.getJSONObject(i).getString("ID");
                            year = peoples.getJSONObject(i).getString("Year");
                            movies = "0";

                            // The count field is fixed at "0"; the row hides the count view
                            // anyway.
                            final FavoriteAuthorsListItem favoriteAuthorsListItem = new FavoriteAuthorsListItem(id, name, year, movies, true);
                            favoriteAuthorsAdapter.add(favoriteAuthorsListItem);
                        }
                        favoriteAuthorsAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Hidden after every reply, including an empty one or one that fails to parse.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(from, count);
        g.execute();
    }

    /**
     * Reuses the favourite-authors row layout; the count text and favourite icon are hidden,
     * leaving name, year and picture.
     */
    public class FavoriteAuthorsAdapter extends ArrayAdapter<FavoriteAuthorsListItem> {

        public FavoriteAuthorsAdapter(Context context, ArrayList<FavoriteAuthorsListItem> favMovies) {
            super(context, 0, favMovies);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            FavoriteAuthorsListItem favoriteAuthorsListItem = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_authors, parent, false);
            }

            TextView txtMovieName = convertView.findViewById(R.id.txtFavMovieName1);
            TextView txtMovieYear = convertView.findViewById(R.id.txtFavMovieYear);
            ImageView imgMoviePoster = convertView.findViewById(R.id.imgFavMoviePoster);

            txtMovieName.setText(favoriteAuthorsListItem.name);

            TextView txtMovieCommentCount = convertView.findViewById(R.id.txtMovieFavCount);
            ImageView imgMovieFav = convertView.findViewById(R.id.imgMovieFavorite);
            txtMovieCommentCount.setVisibility(View.GONE);
            imgMovieFav.setVisibility(View.GONE);

            // Populate the data into the template view using the data object
            txtMovieYear.setText(favoriteAuthorsListItem.year);
            // The picture URL is AUTHOR_IMAGE_URL followed by the author ID and ".jpg"; the author
            // drawable is shown while it loads.
            GlideApp.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + favoriteAuthorsListItem.authorID +
                    ".jpg").placeholder(R.drawable.author).into(imgMoviePoster);

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
