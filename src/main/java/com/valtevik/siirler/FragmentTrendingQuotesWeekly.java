/*
 * Shows a paged list of quotes fetched from a server, each row with the poem name, author, quote
 * text, author image, like count and like button. onCreateView requests the first ten rows, and a
 * scroll listener asks for the next ten each time the list comes to rest at its end, until a short
 * page marks the last one. Each reply is parsed on the main thread into list items that the one
 * shared adapter draws. Tapping a row's name, image or text opens the poem, and the share button
 * sends its text through a chooser. The like button animates, swaps the icon and runs a background
 * request whose reply updates the item's liked flag and count.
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

public class FragmentTrendingQuotesWeekly extends Fragment {

    private ListView listViewFavQuotes;

    private RelativeLayout loadingLayout;
    private RelativeLayout layoutNoQuote;
    private TextView textViewNoQuote;
    /**
     * Holds the list given to the adapter when the adapter is built; each page replaces this field
     * with a new list, but the adapter keeps adding to the list it was built with.
     */
    private ArrayList<FavoritePoemsListItem> arrayOfFavoriteQuotes;

    private String myJSON;

    View view;
    Activity titleChange;
    /**
     * likeImage and tempImage are scratch drawables, each set just before it is applied to a
     * button, so they carry nothing from one row to the next.
     */
    private Drawable likeImage;
    private Drawable tempImage;
    private FavoriteQuotesAdapter favoriteQuotesAdapter;

    private String deviceID;
    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();

    /**
     * Set once a page comes back with a different number of rows than asked for; after that the
     * scroll listener stops requesting and the footer stays hidden.
     */
    private boolean isLast;
    /**
     * Offset of the next page to request; it advances by ten as each request is sent, giving 0,
     * 10, 20 and so on.
     */
    private int lastFetched;
    /**
     * Non-selectable footer shown under the rows while more pages may follow.
     */
    private View footer;

    /**
     * Opens the poem of the row that holds the tapped view: getPositionForView maps the tapped
     * view's parent, a descendant of the row, to that row's adapter position.
     */
    private void startPoemIntent(View v)
    {
        final int position = listViewFavQuotes.getPositionForView((View)v.getParent());
        FavoritePoemsListItem clickedFavQuote = favoriteQuotesAdapter.getItem(position);

        AMLFunctions.gotoPoem(getActivity(), clickedFavQuote.poemID);
    }

    /**
     * Starts a background fetch of count rows from offset from and returns at once; the rows are
     * added later on the main thread in onPostExecute. isFirst marks the initial load, which
     * builds the adapter and decides whether an empty reply shows the no-quote panel.
     */
    public void getTrendings(int from, int count, boolean isFirst){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            /**
             * Copies of the outer arguments, so the request uses the values given when the task
             * was built.
             */
            int from, count;
            public GetDataJSON(int from, int count){
                this.from = from;
                this.count = count;
            }
            @Override
            protected String doInBackground(String... params) {

                // Runs off the main thread; the reply string goes unchanged to onPostExecute.
                String uri = dbFunctions.getTrending(from,count,2,deviceID, 2);

                return uri;
            }

            @Override
            protected void onPostExecute(String result){
                // A reply that arrives after the screen was left has no views to fill.
                if (!isAdded())
                    return;

                myJSON=result;

                try {

                    // An empty or missing response shows the no-quote panel while no quote is
                    // listed, and stops here, leaving any rows already loaded in place.
                    if(result == null || result.equals("")){
                        if (isFirst || favoriteQuotesAdapter == null || favoriteQuotesAdapter.isEmpty())
                            layoutNoQuote.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        return;
                    }

                    // Malformed text or a missing "fav_quotes_weekly" key throws JSONException,
                    // which skips to the catch; the loading panel is still hidden after it.
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray jArray = jsonObj.getJSONArray("fav_quotes_weekly");

                    arrayOfFavoriteQuotes = new ArrayList<FavoritePoemsListItem>();

                    // A page shorter than requested, for example 7 rows when 10 were asked for,
                    // means the server has no more rows.
                    if(jArray.length() != count)
                    {
                        isLast = true;
                        footer.setVisibility(View.GONE);
                    }

                    // The first call, or the first page that arrives after it failed, creates and
                    // attaches the adapter; later pages reuse it.
                    if(isFirst || favoriteQuotesAdapter == null){
                        // Create the adapter to convert the array to views
                        favoriteQuotesAdapter = new FavoriteQuotesAdapter(getContext(), arrayOfFavoriteQuotes);

                        // Attach the adapter to a ListView
                        listViewFavQuotes.setAdapter(favoriteQuotesAdapter);
                    }

                    // A parsed reply hides the no-quote panel, even when its array is empty.
                    layoutNoQuote.setVisibility(View.GONE);

                    for (int i = 0; i < jArray.length(); i++) {

                        String poemName = jArray.getJSONObject(i).getString("PoemName");
                        String poemID = jArray.getJSONObject(i).getString("PID");
                        String text = jArray.getJSONObject(i).getString("Text");
                        String authorID = jArray.getJSONObject(i).getString("AuthorID");
                        String likeCount = jArray.getJSONObject(i).getString("LikeCount");
                        String authorName = jArray.getJSONObject(i).getString("AuthorName");

                        // The liked flag arrives as a string; only "1" counts as liked, any other
                        // value as not liked.
                        String isLikedStr = jArray.getJSONObject(i).getString("isLiked");

                        boolean isLiked;

                        if(isLikedStr.equals("1"))
                            isLiked = true;
                        else
                            isLiked = false;

                        FavoritePoemsListItem newQuote = new FavoritePoemsListItem(authorID, authorName, poemName, poemID, text, likeCount, isLiked);

                        // Adding through the adapter appends to its backing list, and the notify
                        // call redraws the ListView.
                        favoriteQuotesAdapter.add(newQuote);
                        favoriteQuotesAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a parsed page and after a parse failure alike.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(from,count);
        g.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_favorite_poems, container, false);

        listViewFavQuotes = view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = view.findViewById(R.id.textview_no_fav_quote);

        footer = inflater.inflate(R.layout.footer_main, null);

        listViewFavQuotes.addFooterView(footer,null,false);

        // The device ID is read before the first request, which sends it with the query.
        deviceID = Constants.getDeviceID(getContext());

        layoutNoQuote.setVisibility(View.GONE);
        // The first page covers rows 0 to 9; lastFetched moves to 10 right after the call, because
        // the call returns before any reply.
        lastFetched = 0;
        isLast = false;
        getTrendings(0,10,true);
        lastFetched += 10;

        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Only a list at rest is checked, so a fling leads to at most one request, when it
                // stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    // The ListView's count includes the footer, so with 10 rows the count is 11
                    // and position 10, the footer, must be on screen.
                    if(listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1){

                        // No more requests once a short page has been seen.
                        if(!isLast){
                            getTrendings(lastFetched,10,false);
                            lastFetched += 10;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return view;
    }

    /**
     * Binds one quote per row and wires the row's buttons; rows are recycled, so every bind resets
     * text, image, icon and listeners for the current item.
     */
    public class FavoriteQuotesAdapter extends ArrayAdapter<FavoritePoemsListItem> {

        public FavoriteQuotesAdapter(Context context, ArrayList<FavoritePoemsListItem> favoriteQuotes) {super(context, 0, favoriteQuotes);}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final FavoritePoemsListItem favoritePoemsListItem = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_poems, parent, false);
            }

            final TextView txtFavQuoteName = convertView.findViewById(R.id.txtFavQuoteName1);
            final TextView txtAuthorName = convertView.findViewById(R.id.txtAuthorName);
            final TextView txtFavQuote = convertView.findViewById(R.id.txtFavQuote);
            final TextView txtFavQuoteLikeCount = convertView.findViewById(R.id.txtFavQuoteLikeCount);
            final ImageView imgFavItem = convertView.findViewById(R.id.imageViewFavQuotePoster);

            final ImageButton imgFavItemLike = convertView.findViewById(R.id.imageViewFavQuoteLike);
            final ImageButton imgFavItemShare = convertView.findViewById(R.id.imageViewFavQuoteShare);

            // The author image URL is the base URL, the author ID and ".jpg"; the placeholder
            // shows until the image loads.
            GlideApp.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + favoritePoemsListItem.authorID + ".jpg")
                    .placeholder(R.drawable.author)
                    .into(imgFavItem);

            txtFavQuoteName.setText(favoritePoemsListItem.poemName);
            txtFavQuote.setText(favoritePoemsListItem.text);
            txtFavQuoteLikeCount.setText(favoritePoemsListItem.likeCount);
            txtAuthorName.setText(favoritePoemsListItem.authorName);

            // The icon follows the item's isLiked flag, which FavQuoteTask updates after a
            // successful reply.
            if(favoritePoemsListItem.isLiked)
                likeImage = getResources().getDrawable(R.drawable.heart);
            else
                likeImage = getResources().getDrawable(R.drawable.heartnot);

            imgFavItemLike.setImageDrawable(likeImage);

            txtFavQuoteName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });

            imgFavItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });

            imgFavItemShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the row from the button's parent, as startPoemIntent does, and builds
                    // text of author, poem name, a blank line and the quote.
                    final int position = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoritePoemsListItem clickedFavQuote = favoriteQuotesAdapter.getItem(position);

                    String shareText = clickedFavQuote.authorName + " - " + clickedFavQuote.poemName + "\n\n"
                            + clickedFavQuote.text + " https://app-link.example/share";

                    // Logs a share event with the poem name before the chooser opens.
                    AMLFunctions.firebaseEvent(FavoriteQuotesAdapter.this.getContext(), "Share", "POEM_NAME", clickedFavQuote.poemName);

                    Intent shareIntent = amlFunctions.createShareIntent(shareText);

                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareVia)));
                }
            });

            imgFavItemLike.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // The button's parent is taken to be a LinearLayout whose second child is the
                    // heart button whose icon gets swapped.
                    LinearLayout vwParentRow = (LinearLayout)v.getParent();
                    final ImageButton btnChild = (ImageButton)vwParentRow.getChildAt(1);
                    // Each tap builds a new task, so every like or unlike runs its own single-use
                    // AsyncTask.
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(favoritePoemsListItem, "notheader");

                    // Grow-in animation used when liking
                    ScaleAnimation anim = new ScaleAnimation(
                            0f, 1f,
                            0f, 1f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);

                    // With fill-after off, the button returns to full size after the 200 ms scale,
                    // so it stays visible after the shrink-out ends.
                    anim.setDuration(200);
                    anim.setFillAfter(false);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The icon and the request both change when the animation ends, before
                            // the server replies; a failed reply redraws the row from the
                            // unchanged item.
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            favQuoteTask.execute("1");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // Shrink-out animation used when unliking
                    ScaleAnimation anim2 = new ScaleAnimation(
                            1f, 0f,
                            1f, 0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);

                    anim2.setDuration(200);
                    anim2.setFillAfter(false);

                    anim2.setAnimationListener(new Animation.AnimationListener() {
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

                    // The direction comes from the item's current flag: a liked item shrinks out
                    // and sends "0", an unliked one grows in and sends "1".
                    if(favoritePoemsListItem.isLiked){
                        imgFavItemLike.startAnimation(anim2);
                    }
                    else {
                        imgFavItemLike.startAnimation(anim);
                    }
                }
            });

            txtFavQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoritePoemsListItem clickedFavQuote = favoriteQuotesAdapter.getItem(position);

                    AMLFunctions.gotoPoem(getActivity(), clickedFavQuote.poemID);
                }
            });

            return convertView;
        }
    }

    /**
     * Sends one like or unlike for one poem in the background and, on success, stores the new
     * liked flag and the returned count in the item, then redraws the list.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {
        FavoritePoemsListItem favoritePoemsListItem;
        String itemType, result, likeType;

        public FavQuoteTask(FavoritePoemsListItem favoritePoemsListItem, String itemType) {
            this.favoritePoemsListItem = favoritePoemsListItem;
            this.itemType = itemType;
        }

        @Override
        protected String doInBackground(String... strs) {

            try {

                // The like type is stored in this task's own field, so tasks running at the same
                // time keep their own value for onPostExecute.
                likeType = strs[0];

                // The reply is read as either "error" or the poem's new like count.
                result = dbFunctions.setLikeFav(deviceID, likeType, "2", favoritePoemsListItem.poemID);

                // A reply other than "error" has its newlines removed so it can be shown as a
                // count.
                if(!result.equals("error")){
                    result = result.replace("\n","");
                }
            }
            catch (Exception e) {
                // On an exception, result keeps its last value, which is null if setLikeFav never
                // returned.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String results) {

            // A failed request leaves the poem as it was, and its row is drawn again from it.
            if (AMLFunctions.isFailedReply(results)) {
                favoriteQuotesAdapter.notifyDataSetChanged();
                return;
            }

            // Only "1" and "0" change the flag; the returned count is stored either way.
            if(likeType.equals("1"))
                favoritePoemsListItem.isLiked = true;
            else if(likeType.equals("0"))
                favoritePoemsListItem.isLiked = false;

            // The cleaned reply string becomes the count shown in the row on the next redraw.
            favoritePoemsListItem.likeCount = results;
            favoriteQuotesAdapter.notifyDataSetChanged();
        }
    }
}
