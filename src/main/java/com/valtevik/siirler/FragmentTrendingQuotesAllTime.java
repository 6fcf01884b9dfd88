/*
 * Shows an endlessly scrolling list of trending quotes, fetched from the server in pages of ten by
 * getTrendings. Its background task parses each JSON reply and appends the items to one shared
 * adapter. onCreateView asks for the first page, then adds a scroll listener that asks for the
 * next page each time the list comes to rest on its last row, until a short page sets isLast. Each
 * row opens the quote's poem, shares it, or toggles a like. The like button plays a scale
 * animation and then runs a FavQuoteTask, which sends the like to the server and writes the
 * returned count into the item.
 */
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

public class FragmentTrendingQuotesAllTime extends Fragment {

    /**
     * Raw reply of the most recent trending request. Each page overwrites it before parsing.
     */
    private String myJSON;
    /**
     * Scratch drawables, reassigned on every row bind and at the end of every like animation. They
     * hold no per-row state.
     */
    private  Drawable likeImage, tempImage;
    /**
     * Footer row placed below the list in onCreateView. It is hidden once a page returns fewer
     * items than were requested.
     */
    private View footer;
    View view;
    private ListView listViewFavQuotes;
    private FavoriteQuotesAdapter favoriteQuotesAdapter;
    /**
     * Reassigned to a new empty list for every parsed page. Items reach the screen through
     * favoriteQuotesAdapter.add, so only the list passed to the adapter's constructor holds them.
     */
    private ArrayList<FavoritePoemsListItem> arrayOfFavoriteQuotes;
    private RelativeLayout loadingLayout, layoutNoQuote;
    private String deviceID;
    /**
     * Offset of the next page to request. It grows by 10 as soon as a request starts, not when the
     * reply arrives. Example: after the first call it is 10, so the first scroll to the end
     * requests from 10 with count 10 and leaves it at 20.
     */
    private int lastFetched;
    /**
     * Set when a page comes back shorter than requested. From then on, reaching the end of the
     * list starts no more requests.
     */
    private boolean isLast;
    private TextView textViewNoQuote;
    Activity titleChange;

    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();

    /**
     * Finds the row through the clicked view's parent, so the clicked view must be a direct child
     * of the row's root layout. It then opens that row's poem.
     */
    private void startPoemIntent(View view){
        final int position = listViewFavQuotes.getPositionForView((View)view.getParent());
        FavoritePoemsListItem favoritePoemsListItem = favoriteQuotesAdapter.getItem(position);
        AMLFunctions.gotoPoem(getActivity(), favoritePoemsListItem.poemID);
    }

    /**
     * Starts one asynchronous fetch of count items beginning at offset from. _firstTry marks the
     * first page: it attaches a fresh adapter, and an empty reply then shows the no-quote panel.
     */
    public void getTrendings(final int from, final int count, boolean _firstTry){
        class GetDataJSON extends AsyncTask<String, Void, String> {

            /**
             * Copies of the outer parameters, read by doInBackground on the worker thread.
             */
            int from;
            int count;

            public GetDataJSON(int _from, int _count){
                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread. The numbers 2 and 0 are passed through unchanged, and
                // the reply string goes to onPostExecute on the main thread.
                return dbFunctions.getTrending(from, count, 2, deviceID, 0);
            }

            @Override
            protected void onPostExecute(String result){
                // A reply that arrives after the screen was left has no views to fill.
                if (!isAdded())
                    return;

                myJSON = result;

                // A null or empty reply shows the "no quote" panel while no quote is listed. The
                // loading panel is hidden in every case.
                if(result != null && !result.equals("")){
                    try {
                        // Expects an object holding a fav_quotes array. Malformed text or a
                        // missing key throws JSONException, which is printed. Rows added before
                        // the throw stay, and the loading panel is still hidden afterwards.
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray fav_quotes = jsonObj.getJSONArray("fav_quotes");

                        arrayOfFavoriteQuotes = new ArrayList<>();
                        // A short page means there is nothing more to fetch. Example: count 10
                        // with 7 returned sets isLast and hides the footer. Exactly 10 keeps
                        // paging, and a later page with 0 items then ends it.
                        if(fav_quotes.length() != count){
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }

                        // The adapter is created on the first page, or on the first page that
                        // arrives after it failed. Later pages append to the same adapter.
                        if(_firstTry || favoriteQuotesAdapter == null){
                            favoriteQuotesAdapter = new FavoriteQuotesAdapter(getContext(), arrayOfFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoriteQuotesAdapter);
                        }

                        // Any reply that parses hides the no-quote panel, even one whose array is
                        // empty.
                        layoutNoQuote.setVisibility(View.GONE);

                        for (int i = 0; i < fav_quotes.length(); i++) {

                            // Every field is read as a string. A missing field throws and stops
                            // the loop, which keeps the items already added from this page.
                            String poem_name = fav_quotes.getJSONObject(i).getString("PoemName");
                            String poem_id = fav_quotes.getJSONObject(i).getString("PID");
                            String poem_text =  fav_quotes.getJSONObject(i).getString("Text");
                            String author_ID = fav_quotes.getJSONObject(i).getString("AuthorID");
                            String like_count = fav_quotes.getJSONObject(i).getString("LikeCount");
                            String author_name = fav_quotes.getJSONObject(i).getString("AuthorName");
                            String isLike = fav_quotes.getJSONObject(i).getString("isLiked");
                            // Only the exact string "1" counts as liked; any other value shows an
                            // empty heart.
                            boolean isLiked = isLike.equals("1");

                            FavoritePoemsListItem newItem = new FavoritePoemsListItem(author_ID, author_name, poem_name, poem_id, poem_text,
                                    like_count, isLiked);

                            // add appends to the adapter's backing list, and notifyDataSetChanged
                            // redraws the list after each item.
                            favoriteQuotesAdapter.add(newItem);
                            favoriteQuotesAdapter.notifyDataSetChanged();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else if(_firstTry || favoriteQuotesAdapter == null || favoriteQuotesAdapter.isEmpty()){
                    // Reached only for a null or empty reply. On a later page that already has
                    // rows listed, those rows stay and the panel stays hidden.
                    layoutNoQuote.setVisibility(View.VISIBLE);
                }
                // Runs on every path: parsed reply, empty reply or parse error.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(from, count);
        g.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_poems, container, false);

        listViewFavQuotes = view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = view.findViewById(R.id.textview_no_fav_quote);

        // Inflated without a parent so addFooterView can attach it. The false flag makes the
        // footer row not selectable.
        footer = inflater.inflate(R.layout.footer_main, null);
        listViewFavQuotes.addFooterView(footer, null, false);

        // Device id sent with every trending and like request.
        deviceID = Constants.getDeviceID(getContext());
        layoutNoQuote.setVisibility(View.GONE);


        // Reset on every view creation, so coming back to this fragment pages again from offset 0
        // into a new adapter.
        lastFetched = 0;
        isLast = false;
        // First page: offset 0, ten items, with a fresh adapter.
        getTrendings(lastFetched, 10, true);
        lastFetched += 10;

        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
                // Fires when scrolling stops with the last position visible. getCount includes the
                // footer, so having the footer row on screen counts as reaching the end. Each such
                // stop starts a request and advances the offset.
                if (scrollState == SCROLL_STATE_IDLE && listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1) {
                    if(!isLast){
                        getTrendings(lastFetched, 10, false);
                        lastFetched += 10;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        return view;
    }

    /**
     * Sends one like or unlike for a single item. execute takes "1" to like or "0" to unlike, and
     * the item changes only after the server answers.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {
        FavoritePoemsListItem favoritePoemsListItem;
        String itemType, result, likeType;

        public FavQuoteTask(FavoritePoemsListItem _favoritePoemsListItem, String _itemType) {
            favoritePoemsListItem = _favoritePoemsListItem;
            itemType = _itemType;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                    likeType = params[0];
                    // "2" is passed through unchanged. The reply is later shown as the item's like
                    // count.
                    result = dbFunctions.setLikeFav(deviceID, likeType, "2", favoritePoemsListItem.poemID);
                // A null result from setLikeFav throws here, is caught below, and the null is
                // returned.
                if(!result.equals("error")){
                    // Newlines are stripped so the reply fits the one-line count view. A reply
                    // equal to "error" is left unchanged.
                    result = result.replace("\n", "");
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String likeCount) {

            // A failed request leaves the poem as it was, and its row is drawn again from it.
            if (AMLFunctions.isFailedReply(likeCount)) {
                favoriteQuotesAdapter.notifyDataSetChanged();
                return;
            }

            // likeType is this task's own, set in doInBackground.
            if(likeType.equals("1")){
                favoritePoemsListItem.isLiked = true;
            }else if(likeType.equals("0")){
                favoritePoemsListItem.isLiked = false;
            }
            // The trimmed server reply is shown as the new like count.
            favoritePoemsListItem.likeCount = likeCount;
            favoriteQuotesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds FavoritePoemsListItem rows. Resource id 0 is passed because getView inflates its own
     * layout.
     */
    public class FavoriteQuotesAdapter extends ArrayAdapter<FavoritePoemsListItem> {
        public FavoriteQuotesAdapter(Context context, ArrayList<FavoritePoemsListItem> favoritePoems) {
            super(context, 0, favoritePoems);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final FavoritePoemsListItem favoritePoemsListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.list_item_favorite_poems, parent, false);
            }

            final TextView txtPoemName = convertView.findViewById(R.id.txtFavQuoteName1);
            TextView txtAuthorName = convertView.findViewById(R.id.txtAuthorName);
            final TextView txtFavQuote = convertView.findViewById(R.id.txtFavQuote);
            final TextView txtFavQuoteLikeCount = convertView.findViewById(R.id.txtFavQuoteLikeCount);
            ImageView imageViewFavQuotePoster = convertView.findViewById(R.id.imageViewFavQuotePoster);
            final ImageButton imgFavItemLike = convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imageViewFavQuoteShare = convertView.findViewById(R.id.imageViewFavQuoteShare);

            // The author picture is loaded by author id from the image base URL, with a
            // placeholder shown until it arrives.
            GlideApp.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + favoritePoemsListItem.authorID + ".jpg")
                    .placeholder(R.drawable.author).into(imageViewFavQuotePoster);

            txtPoemName.setText(favoritePoemsListItem.poemName);
            txtFavQuote.setText(favoritePoemsListItem.text);
            txtFavQuoteLikeCount.setText(favoritePoemsListItem.likeCount);
            txtAuthorName.setText(favoritePoemsListItem.authorName);

            // Chosen on every bind, because a recycled row may still show the heart of the item it
            // held before.
            if(favoritePoemsListItem.isLiked){
                likeImage = getResources().getDrawable( R.drawable.heart );
            }else{
                likeImage = getResources().getDrawable( R.drawable.heartnot );
            }

            imgFavItemLike.setImageDrawable(likeImage);


            // The poem title and the author picture both open the poem.
            txtPoemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });

            imageViewFavQuotePoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });


            imageViewFavQuoteShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the item by position at click time instead of using the one captured
                    // in getView.
                    final int position = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoritePoemsListItem favoritePoemsListItem = favoriteQuotesAdapter.getItem(position);
                    // Share text is the author and title, a blank line, then the quote followed by
                    // the app link.
                    String text = favoritePoemsListItem.authorName + " - " + favoritePoemsListItem.poemName + "\n\n" + favoritePoemsListItem.text + " https://link.example/app";
                    AMLFunctions.firebaseEvent(getContext(), "Share", "POEM_NAME", favoritePoemsListItem.poemName);
                    Intent shareIntent = amlFunctions.createShareIntent(text);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareVia)));
                }
            });


            //Like Image Animation
            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The like button's parent must be a LinearLayout whose second child is the
                    // button showing the heart. The new heart is set on that child once the
                    // animation ends.
                    LinearLayout menuLayout = (LinearLayout) v.getParent();
                    final ImageButton btnChild = (ImageButton) menuLayout.getChildAt(1);


                    // One task per click. An AsyncTask can run only once, and only one of the two
                    // animations below is started, so execute is called at most once.
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(favoritePoemsListItem, "notheader");

                    // Grows from nothing to full size around the centre over 200 ms. It is played
                    // for an item that is not liked, and then sends "1".
                    ScaleAnimation fadeIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    fadeIn.setDuration(200);
                    fadeIn.setFillAfter(false);
                    fadeIn.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            tempImage = getResources().getDrawable(R.drawable.heart);

                            favQuoteTask.execute("1");

                            // The heart changes right away, before the server answers.
                            // FavQuoteTask later redraws the row from the item, which brings the
                            // old heart back if the request failed.
                            btnChild.setImageDrawable(tempImage);

                        }
                    });

                    // Shrinks to nothing around the centre over 200 ms. It is played for a liked
                    // item, and then sends "0".
                    ScaleAnimation fadeOut = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    fadeOut.setDuration(200);
                    fadeOut.setFillAfter(false);
                    fadeOut.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            tempImage = getResources().getDrawable(R.drawable.heartnot);

                            favQuoteTask.execute("0");

                            btnChild.setImageDrawable(tempImage);

                        }
                    });

                    // The direction follows the item's current state, so a liked item gets unliked
                    // and an unliked item gets liked.
                    if(favoritePoemsListItem.isLiked){
                        imgFavItemLike.startAnimation(fadeOut);
                    }else{
                        imgFavItemLike.startAnimation(fadeIn);
                    }
                }
            });


            txtFavQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the quote text also opens the poem. Like the title, it finds its row
                    // through the clicked view's parent.
                    final int position = listViewFavQuotes.getPositionForView((View)v.getParent());
                    FavoritePoemsListItem favoritePoemsListItem = favoriteQuotesAdapter.getItem(position);
                    AMLFunctions.gotoPoem(getActivity(), favoritePoemsListItem.poemID);
                }
            });

            return convertView;
        }
    }

}
