/*
 * Shows the current user's favourite authors in a list that loads ten at a time from the server.
 * onCreateView resets the paging state, asks for the first page and adds a scroll listener that
 * requests the next page when scrolling stops at the list's end. Each request's onPostExecute
 * creates or extends the adapter and switches the loading and empty panels. Tapping a row opens
 * that author through AMLFunctions.gotoAuthor.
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

import com.google.android.gms.ads.InterstitialAd;
import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.GlideApp;
import com.valtevik.siirler.ListItems.FavoriteAuthorsListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavoriteAuthors extends Fragment {

    Activity titleChange;
    private ListView listViewFavAuthor;
    private FavoriteAuthorsAdapter favoriteAuthorsAdapter;
    private RelativeLayout loadingLayout, layoutNoMovie;
    private TextView textViewNoMovie;
    private View footer;
    /**
     * Set when a page returns fewer rows than requested; no more pages are requested after that.
     */
    private boolean isLast;
    /**
     * Server offset of the next page, moved forward by 10 as soon as each request is sent so a
     * second scroll stop does not repeat it.
     */
    private int lastFetched;

    View view;

    private String myJSON, deviceID;

    private ArrayList<FavoriteAuthorsListItem> arrayOfFavoriteAuthors;
    InterstitialAd mInterstitialAd;

    // Database Helper
    private DBFunctions dbFunctions = new DBFunctions();

    /**
     * Fetches howMany favourites from offset from for this device ID and the signed-in firebase
     * ID. _firstTry marks the request sent from onCreateView.
     */
    public void getFavoriteAuthors(int from, int howMany, boolean _firstTry) {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from, howMany;

            public GetDataJSON(int _from, int _howMany) {
                from = _from;
                howMany = _howMany;
            }

            @Override
            protected String doInBackground(String... params) {

                // Runs off the UI thread and returns the raw reply text.
                return dbFunctions.getFavorites(from, howMany, 1, deviceID, AMLFunctions.getFirebaseID());
            }

            @Override
            protected void onPostExecute(String result) {
                // A reply that arrives after the screen was left has no views to fill.
                if (!isAdded())
                    return;
                myJSON = result;

                // An empty or null reply shows the empty panel while no author is listed. isLast
                // stays false, so scrolling to the end repeats the request.
                if (result == null || result.equals("")) {
                    if (_firstTry || favoriteAuthorsAdapter == null || favoriteAuthorsAdapter.isEmpty())
                        layoutNoMovie.setVisibility(View.VISIBLE);
                } else {

                    try {
                        JSONObject jsonObject = new JSONObject(myJSON);
                        // A reply without the fav_authors array throws and is only logged; the
                        // loading panel is still hidden below.
                        JSONArray jsonArray = jsonObject.getJSONArray("fav_authors");

                        arrayOfFavoriteAuthors = new ArrayList<FavoriteAuthorsListItem>();

                        // Asking for 10 and getting 4 ends paging and hides the footer; exactly 10
                        // lets the next scroll stop request another page.
                        if (jsonArray.length() != howMany) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }

                        // The adapter is created on the first page, or on the first page that arrives
                        // after it failed. Later pages append to it.
                        if (_firstTry || favoriteAuthorsAdapter == null) {
                            favoriteAuthorsAdapter = new FavoriteAuthorsAdapter(getContext(), arrayOfFavoriteAuthors);
                            listViewFavAuthor.setAdapter(favoriteAuthorsAdapter);
                        }

                        layoutNoMovie.setVisibility(View.GONE);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            String name = jsonArray.getJSONObject(i).getString("AuthorName");
                            String authorID = jsonArray.getJSONObject(i).getString("AuthorID");
                            String year = jsonArray.getJSONObject(i).getString("Year");
                            // The image URL is not read from the reply; getView builds it from the
                            // author ID.
                            String imageURL = "0";

                            FavoriteAuthorsListItem item = new FavoriteAuthorsListItem(authorID, name, year, imageURL, true);

                            favoriteAuthorsAdapter.add(item);
                        }
                        // add already notifies while notify-on-change is on, its default; this
                        // repeats the notification once after the loop.
                        favoriteAuthorsAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Reached on every path after the isAdded check, so the loading panel hides
                // whether the reply was empty, parsed or malformed.
                loadingLayout.setVisibility(View.GONE);
            }
        }

        GetDataJSON g = new GetDataJSON(from, howMany);
        g.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_favorite_authors, container, false);

        listViewFavAuthor = view.findViewById(R.id.listViewFavoriteMovies);
        loadingLayout = view.findViewById(R.id.loadingPanel_favMovie);
        layoutNoMovie = view.findViewById(R.id.panel_no_fav_movie);
        textViewNoMovie = view.findViewById(R.id.textview_no_fav_movie);

        // The footer is a non-selectable extra row counted by getCount, so the end check in the
        // scroll listener fires when it comes into view.
        footer = inflater.inflate(R.layout.footer_main, null);
        listViewFavAuthor.addFooterView(footer, null, false);

        // Sent with each request so the server can match favourites saved from this device.
        deviceID = Constants.getDeviceID(getContext());

        layoutNoMovie.setVisibility(View.GONE);

        // Reset here because onCreateView runs again when the view is recreated, while the fields
        // keep their old values.
        lastFetched = 0;
        isLast = false;
        getFavoriteAuthors(0, 10, true);
        lastFetched += 10;

        listViewFavAuthor.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // True when the footer, the list's last row, is on screen.
                    if (listViewFavAuthor.getLastVisiblePosition() >= listViewFavAuthor.getCount() - 1) {

                        if (!isLast) {
                            getFavoriteAuthors(lastFetched, 10, false);

                            lastFetched += 10;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listViewFavAuthor.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // Position i matches the adapter index because the only extra row is the footer at
                // the end, which cannot be clicked.
                AMLFunctions.gotoAuthor(getActivity(), favoriteAuthorsAdapter.getItem(i).authorID, favoriteAuthorsAdapter.getItem(i).name);
            }
        });

        return view;
    }

    public class FavoriteAuthorsAdapter extends ArrayAdapter<FavoriteAuthorsListItem> {

        public FavoriteAuthorsAdapter(Context context, ArrayList<FavoriteAuthorsListItem> movies) {
            super(context, 0, movies);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            FavoriteAuthorsListItem author = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_authors, parent, false);
            }
            // Lookup view for data population
            TextView txtName = convertView.findViewById(R.id.txtFavMovieName1);
            TextView txtYear = convertView.findViewById(R.id.txtFavMovieYear);
            ImageView imgProfImage = convertView.findViewById(R.id.imgFavMoviePoster);

            // Populate the data into the template view using the data object
            txtName.setText(author.name);

            TextView txtFavCount = convertView.findViewById(R.id.txtMovieFavCount);
            ImageView imgFavIcon = convertView.findViewById(R.id.imgMovieFavorite);

            // The favourite count and icon in this row layout are hidden for authors.
            txtFavCount.setVisibility(View.GONE);
            imgFavIcon.setVisibility(View.GONE);

            txtYear.setText(author.year);

            // Author images are fetched by ID from a fixed base URL plus ".jpg"; the author
            // drawable shows until the image loads.
            GlideApp.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + author.authorID + ".jpg")
                    .placeholder(R.drawable.author)
                    .into(imgProfImage);

            // Return the completed view to render on screen
            return convertView;
        }
    }

}
