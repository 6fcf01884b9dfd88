/*
 * Lists trending authors ten at a time, fetched with DBFunctions.getTrending and appended to one
 * ArrayAdapter when scrolling stops at the footer row. lastFetched holds the offset of the next
 * page. isLast stops further paging once a page's size differs from the count asked for. The first
 * request, made in onCreateView with firstTry true, creates the adapter; later pages add rows to
 * it. Tapping a row opens that author through AMLFunctions.gotoAuthor.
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

public class FragmentTrendingAuthors extends Fragment {
    private DBFunctions dbFunctions = new DBFunctions();
    private String myJSON;

    private ArrayList<FavoriteAuthorsListItem> arrayOfFavoriteAuthors;
    private TrendingAuthorAdapter trendingAuthorAdapter;
    private ListView listViewFavAuthor;
    private View footer;
    private TextView textViewNoMovie;
    View view;
    private RelativeLayout loadingLayout;
    private RelativeLayout layoutNoMovie;
    private String deviceID;
    Activity titleChange;
    private boolean isLast;
    /**
     * Offset of the next page. It advances by 10 as soon as a request starts, not when the
     * response arrives.
     */
    private int lastFetched;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_favorite_authors, container, false);

        listViewFavAuthor = view.findViewById(R.id.listViewFavoriteMovies);
        loadingLayout = view.findViewById(R.id.loadingPanel_favMovie);

        layoutNoMovie = view.findViewById(R.id.panel_no_fav_movie);
        textViewNoMovie = view.findViewById(R.id.textview_no_fav_movie);

        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added before any adapter is set, which happens in the first response.
        // Passing false makes the footer row unselectable.
        listViewFavAuthor.addFooterView(footer, null, false);

        // The device id is sent with every page request.
        deviceID = Constants.getDeviceID(getContext());
        layoutNoMovie.setVisibility(View.GONE);
        lastFetched = 0;
        isLast = false;
        // The first page asks for rows 0 to 9 with firstTry true. The offset becomes 10 right
        // away, so the first scroll request starts at 10.
        getTrendingAuthors(lastFetched, 10,true);
        lastFetched += 10;

        listViewFavAuthor.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The footer counts in getCount, so reaching the last row means the footer is visible.
                if(scrollState == SCROLL_STATE_IDLE)
                    if(listViewFavAuthor.getLastVisiblePosition() >= listViewFavAuthor.getCount() - 1 && !isLast) {
                        getTrendingAuthors(lastFetched, 10, false);
                        // A fling that stops at the end twice before the response can request the next page twice.
                        lastFetched += 10;
                    }

            }
        });

        listViewFavAuthor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is the only extra row and comes after all the data rows, so a clicked
                // position maps directly to getItem.
                AMLFunctions.gotoAuthor(getActivity(), trendingAuthorAdapter.getItem(position).authorID, trendingAuthorAdapter.getItem(position).name);
            }
        });

        return view;
    }

    /**
     * from and count are copied into the task. firstTry is captured from the enclosing parameters
     * by the local class.
     */
    public void getTrendingAuthors(final int from, final int count, final boolean firstTry) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from, count;

            public GetDataJSON(int from, int count) {
                this.from = from;
                this.count = count;
            }

            @Override
            protected String doInBackground(String... params) {
                String myJSON = dbFunctions.getTrending(from, count, 1, deviceID, 0);
                return myJSON;
            }

            @Override
            protected void onPostExecute(String s) {
                // The last raw response is kept in the field myJSON.
                myJSON = s;
                // Null or empty response shows the empty panel while no author is listed, but
                // leaves isLast false, so scrolling can retry.
                if (myJSON == null || myJSON.equals("")) {
                    if (firstTry || trendingAuthorAdapter == null || trendingAuthorAdapter.isEmpty())
                        layoutNoMovie.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // Expects an object whose "fav_authors" array holds objects with the
                        // string fields Name, AuthorID, Year, LikeCount and isLiked.
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray authors = jsonObj.getJSONArray("fav_authors");
                        arrayOfFavoriteAuthors = new ArrayList<FavoriteAuthorsListItem>();
                        // Example: asking for 10 and getting 7 sets isLast and hides the footer,
                        // so no further requests are made. A full page of 10 keeps paging on, so
                        // only a short or empty page, where 0 differs from 10, ends it.
                        if (authors.length() != count) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        // On later pages arrayOfFavoriteAuthors is a fresh list that is never
                        // used; rows go into the existing adapter, made by the first page that
                        // arrived.
                        if (firstTry == true || trendingAuthorAdapter == null) {
                            // The adapter wraps arrayOfFavoriteAuthors, so the first page's rows
                            // go into that list.
                            trendingAuthorAdapter = new TrendingAuthorAdapter(getContext(), arrayOfFavoriteAuthors);
                            listViewFavAuthor.setAdapter(trendingAuthorAdapter);
                        }
                        layoutNoMovie.setVisibility(View.GONE);
                        for (int i = 0; i < authors.length(); i++) {
                            String name = authors.getJSONObject(i).getString("Name");
                            String authorID = authors.getJSONObject(i).getString("AuthorID");
                            String year = authors.getJSONObject(i).getString("Year");
                            String likeCount = authors.getJSONObject(i).getString("LikeCount");
                            // Any isLiked value other than "0" counts as liked.
                            boolean isLiked = !authors.getJSONObject(i).getString("isLiked").equals("0");
                            FavoriteAuthorsListItem authorItem = new FavoriteAuthorsListItem(authorID, name, year, likeCount, isLiked);

                            trendingAuthorAdapter.add(authorItem);
                        }
                        trendingAuthorAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // A malformed response is only logged. The loading panel is still hidden
                        // below.
                        e.printStackTrace();
                    }
                }

                // The loading panel is hidden after every response, including empty and malformed
                // ones.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON task = new GetDataJSON(from, count);
        task.execute();
    }

    public class TrendingAuthorAdapter extends ArrayAdapter<FavoriteAuthorsListItem> {
        public TrendingAuthorAdapter(Context context, ArrayList<FavoriteAuthorsListItem> authors) {
            // Resource id 0 is passed because getView inflates list_item_favorite_authors itself.
            super(context, 0, authors);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            FavoriteAuthorsListItem quoteListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A row is inflated only when there is no recycled view. Every field is set below
                // on each call, so reused rows show none of the previous item's data.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_authors, parent, false);

            }
            // Lookup view for data population
            TextView txtFavMovieName = convertView.findViewById(R.id.txtFavMovieName1);
            TextView txtFavMovieYear = convertView.findViewById(R.id.txtFavMovieYear);
            TextView txtFavMovieCount = convertView.findViewById(R.id.txtMovieFavCount);
            ImageView imgFavorite = convertView.findViewById(R.id.imgMovieFavorite);
            final ImageView imgFavMoviePoster = convertView.findViewById(R.id.imgFavMoviePoster);

            txtFavMovieName.setText(quoteListItem.name);

            if (quoteListItem.isLiked) {
                // The heart shows favorite when the author is liked and favoritenot otherwise.
                imgFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
            } else {
                imgFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));
            }
            txtFavMovieCount.setText(quoteListItem.likeCount);

            txtFavMovieCount.setVisibility(View.VISIBLE);
            imgFavorite.setVisibility(View.VISIBLE);

            txtFavMovieYear.setText(quoteListItem.year);

            // The image URL is AUTHOR_IMAGE_URL + authorID + ".jpg", so an id of "42" loads
            // "...42.jpg". The author drawable is shown while the image loads.
            GlideApp.with(getContext())
                    .load(Constants.AUTHOR_IMAGE_URL + quoteListItem.authorID + ".jpg")
                    .placeholder(R.drawable.author)
                    .into(imgFavMoviePoster);

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
