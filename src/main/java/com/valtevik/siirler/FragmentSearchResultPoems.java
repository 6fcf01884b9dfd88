package com.valtevik.siirler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.GlideApp;
import com.valtevik.siirler.ListItems.FavoritePoemsListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchResultPoems extends Fragment{

    private RelativeLayout loadingLayout;
    private RelativeLayout layoutNoQuote;
    private TextView textViewNoQuote;
    private String myJSON;
    private Drawable tempImage;
    private Drawable likeImage;
    private FavoritePoemsAdapter favoritePoemsAdapter;
    private ArrayList<FavoritePoemsListItem> arrayOfFavoriteQuotes;
    private boolean isLast;
    private int lastFetched;
    private ListView listViewFavQuotes;
    private String deviceID;
    private View footer;
    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();
    private String searchText;
    View view;

    Activity titleChange;

    // Opens the poem of the list row whose child view was pressed
    private void startPoemIntent(View view)
    {
        // The pressed view must be a direct child of the row layout, because its parent is what
        // the ListView maps back to an adapter position.
        int position = listViewFavQuotes.getPositionForView((View) view.getParent());
        FavoritePoemsListItem value = favoritePoemsAdapter.getItem(position);
        AMLFunctions.gotoPoem(getActivity(), value.poemID);
    }

    /**
     * This AsyncTask has JSON Parser which parses the JSON data that we had received from the db.
     * This parsed data will be used to retrieve the poems matching the search text.
     */
    public void getFavorites(final int lastFetched,final int limit,final boolean isFirst)
    {
        // One task is started per page request, so several can be in flight at once when the user
        // keeps scrolling; results are appended in the order the tasks finish.
        class GetDataJSON extends AsyncTask<String, Void, String>
        {
            int last;
            int limit;

            public GetDataJSON(int last, int limit)
            {
                this.last = last;
                this.limit = limit;
            }

            @Override
            protected String doInBackground(String... params)
            {
                // The 2 selects poem results in the shared search call; last and limit give the
                // offset and page size of this page.
                return dbFunctions.getSearchResults(searchText, 2, deviceID, last, limit);
            }

            @Override
            protected void onPostExecute(String result)
            {
                // A reply that arrives after the screen was left has no views to fill.
                if (!isAdded())
                    return;
                myJSON = result;
                if (result!=null && !result.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);

                        // Getting JSON Array node
                        JSONArray poems = jsonObj.getJSONArray("poems");
                        // Only an empty first page shows the "no result" panel; an empty later
                        // page leaves the rows already listed.
                        if (isFirst && poems.length() == 0)
                            layoutNoQuote.setVisibility(View.VISIBLE);
                        // This list is only handed to the adapter on the first page; on later
                        // pages the new list is never used, and rows go through the adapter that
                        // already exists.
                        arrayOfFavoriteQuotes = new ArrayList<>();

                        //last fetch check
                        if (poems.length() != limit) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        // Initialize main adapter and set it to the normal list
                        if (isFirst || favoritePoemsAdapter == null) {
                            // Created on the first page, or on the first page that arrives after
                            // it failed.
                            favoritePoemsAdapter = new FavoritePoemsAdapter(getContext(), arrayOfFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoritePoemsAdapter);
                        }

                        if (poems.length() > 0) {
                            layoutNoQuote.setVisibility(View.GONE);
                        }
                        for (int i = 0; i < poems.length(); i++) {
                            // JSON response to data
                            String poemName = poems.getJSONObject(i).getString("PoemName");
                            String poemID = poems.getJSONObject(i).getString("PoemID");
                            String text = poems.getJSONObject(i).getString("Text");
                            String authorID = poems.getJSONObject(i).getString("AuthorID");
                            String likeCount = poems.getJSONObject(i).getString("LikeCount");
                            String authorName = poems.getJSONObject(i).getString("AuthorName");
                            // The server sends the like flag as text, and only "1" counts as
                            // liked.
                            boolean isLiked = poems.getJSONObject(i).getString("isLiked").equals("1");

                            FavoritePoemsListItem favoritePoemsListItem = new FavoritePoemsListItem(authorID, authorName, poemName, poemID, text, likeCount, isLiked);
                            // Item add to main adapter and update the list
                            favoritePoemsAdapter.add(favoritePoemsListItem);
                            favoritePoemsAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // A null or empty response shows the "no result" panel while no poem is listed.
                    if (isFirst || favoritePoemsAdapter == null || favoritePoemsAdapter.isEmpty())
                        layoutNoQuote.setVisibility(View.VISIBLE);
                }
                // The loading panel is hidden on every outcome, including a JSON error, which only
                // gets logged.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(lastFetched, limit);
        g.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Getting searched text from arguments
        Bundle args = getArguments();
        // The arguments must hold "searchText", since they are read without a null check.
        searchText = args.getString("searchText");

        view = inflater.inflate(R.layout.fragment_favorite_poems, container, false);

        // Initialize view elements
        listViewFavQuotes = view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = view.findViewById(R.id.textview_no_fav_quote);
        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is not selectable, and it adds one to getCount, which the scroll check below
        // depends on.
        listViewFavQuotes.addFooterView(footer, null, false);

        // Keeping device ID
        deviceID = Constants.getDeviceID(getContext());

        // Initialize last fetched element data to get data from db
        lastFetched = 0;
        isLast = false;
        textViewNoQuote.setText(getResources().getString(R.string.no_search_poem));
        // Get data from db starting from last fetched elements and fetch 10 elements
        getFavorites(lastFetched,10,true);
        lastFetched+=10;

        // Using scroll listener to fetch next elements for new list items
        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fetch new items if last item is visible
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Because of the footer, the last visible position reaching getCount - 1 means
                    // the footer is on screen. For example, with 10 rows and a footer, the count
                    // is 11 and position 10 triggers the next page.
                    if (listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1) {
                        if (!isLast) {
                            getFavorites(lastFetched, 10, false);
                            // The offset moves forward by the page size at request time, so the
                            // next request reads rows 20 to 29 even while this one is still
                            // loading.
                            lastFetched += 10;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        return view;
    }

    /**
     * This AsyncTask sends the like state of a poem to the db
     * and uses the returned value to update likeCount.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String>
    {
        String result;
        FavoritePoemsListItem favoritePoemsListItem;
        String itemType;
        String likeType;
        public FavQuoteTask(FavoritePoemsListItem favoritePoemsListItem, String itemType)
        {
            this.favoritePoemsListItem = favoritePoemsListItem;
            this.itemType = itemType;

        }
        @Override
        protected String doInBackground(String... params)
        {
            try {
                // params[0] is "1" to like and "0" to unlike, and it is stored in this task's
                // likeType that onPostExecute reads back.
                likeType = params[0];
                result = dbFunctions.setLikeFav(deviceID, likeType, "2", favoritePoemsListItem.poemID);
                // When the call throws, result stays null and is still returned.
                if(!result.equals("error"))
                    result = result.replace("\n", "");
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A failed request leaves the poem as it was, and its row is drawn again from it.
            if (AMLFunctions.isFailedReply(result)) {
                favoritePoemsAdapter.notifyDataSetChanged();
                return;
            }

            // Only the values "1" and "0" change the local flag; any other value leaves isLiked as
            // it was.
            if(likeType.equals("1"))
                favoritePoemsListItem.isLiked = true;
            else if(likeType.equals("0"))
                favoritePoemsListItem.isLiked = false;

            // The server reply, with its newlines stripped, is shown directly as the new like
            // count.
            favoritePoemsListItem.likeCount = result;
            favoritePoemsAdapter.notifyDataSetChanged();
        }

    }

    public class FavoritePoemsAdapter extends ArrayAdapter<FavoritePoemsListItem> {

        public FavoritePoemsAdapter(Context context, ArrayList<FavoritePoemsListItem> users) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, users);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // The item is captured here by the click listeners, so a recycled row acts on the item
            // it was last bound to.
            final FavoritePoemsListItem favoritePoemsListItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.list_item_favorite_poems, parent, false);
            }

            //Initialize list item xml elements
            TextView poemName = convertView.findViewById(R.id.txtFavQuoteName1);
            TextView authorName = convertView.findViewById(R.id.txtAuthorName);
            TextView text = convertView.findViewById(R.id.txtFavQuote);
            TextView likeCount = convertView.findViewById(R.id.txtFavQuoteLikeCount);
            ImageView poster = convertView.findViewById(R.id.imageViewFavQuotePoster);

            ImageButton imgFavItemLike = convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imgFavItemShare = convertView.findViewById(R.id.imageViewFavQuoteShare);

            // Use the Glide library to load the author image into the poster
            GlideApp.with(getContext())
                    .load(Constants.AUTHOR_IMAGE_URL + favoritePoemsListItem.authorID + ".jpg")
                    .placeholder(R.drawable.nomovie)
                    .into(poster);

            // Set text values into corresponding View elements
            poemName.setText(favoritePoemsListItem.poemName);
            text.setText(favoritePoemsListItem.text);
            likeCount.setText(favoritePoemsListItem.likeCount);
            authorName.setText(favoritePoemsListItem.authorName);

            // Change like image according to isLiked
            if(favoritePoemsListItem.isLiked)
                likeImage = getResources().getDrawable(R.drawable.heart);
            else
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            imgFavItemLike.setImageDrawable(likeImage);

            // poemName OnClick
            poemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startPoemIntent(view);
                }
            });
            // poster OnClick
            poster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startPoemIntent(view);
                }
            });

            // Share button OnCLick
            imgFavItemShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = listViewFavQuotes.getPositionForView((View) view.getParent());
                    FavoritePoemsListItem favoritePoemsListItem = favoritePoemsAdapter.getItem(position);

                    String tmpShareText = favoritePoemsListItem.authorName + " - " + favoritePoemsListItem.poemName +"\n\n"+ favoritePoemsListItem.text + " https://goo.gl/WnesiG";

                    // Send share firebase event
                    AMLFunctions.firebaseEvent(getContext(), "Share", "POEM_NAME", favoritePoemsListItem.poemName);

                    // Call poet share intent
                    Intent shareIntent = amlFunctions.createShareIntent(tmpShareText);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, tmpShareText);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareVia)));

                }
            });

            // Like button OnCLick
            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Index 1 of the like button's parent layout is assumed to be the heart button
                    // itself; the layout order must keep it there.
                    final ImageButton btnChild = (ImageButton) ((LinearLayout) view.getParent()).getChildAt(1);
                    // A new task is made for each click, because an AsyncTask can only be executed
                    // once.
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(favoritePoemsListItem, "notheader");

                    // "Like" animations
                    final ScaleAnimation myScaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    myScaleAnimation.setDuration(200);
                    myScaleAnimation.setFillAfter(false);
                    myScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            favQuoteTask.execute("1");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    final ScaleAnimation myScaleAnimation2 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    myScaleAnimation2.setDuration(200);
                    myScaleAnimation2.setFillAfter(false);
                    myScaleAnimation2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            favQuoteTask.execute("0");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // The current liked state picks the animation, and that decides whether "0" or
                    // "1" is sent.
                    if (favoritePoemsListItem.isLiked)
                        imgFavItemLike.startAnimation(myScaleAnimation2);
                    else
                        imgFavItemLike.startAnimation(myScaleAnimation);

                }
            });

            // Text OnClick
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text view must also be a direct child of the row layout for the position
                    // lookup to work.
                    int position = listViewFavQuotes.getPositionForView((View) view.getParent());
                    FavoritePoemsListItem favoritePoemsListItem = favoritePoemsAdapter.getItem(position);

                    // Call view poem OnCLick
                    AMLFunctions.gotoPoem(getActivity(), favoritePoemsListItem.poemID);
                }
            });
            // Return the completed view to render on screen
            return convertView;
        }
    }

}
