/*
 * Shows a paged list of daily trending quotes fetched from a server in pages of ten, from which
 * the user can open a poem, share a quote, or like and unlike it. onCreateView builds the list
 * with a footer row, reads the device id and requests the first page. A scroll listener asks for
 * the next page each time the list comes to rest at its bottom. Each reply is JSON handled on the
 * main thread, parsed into list items and appended to one adapter; a page shorter than requested
 * marks the end. The like button animates, then runs a background task whose reply sets the item's
 * like state and count before the rows are redrawn.
 */
package com.valtevik.siirler;

import android.annotation.SuppressLint;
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

public class FragmentTrendingQuotesDaily extends Fragment{
    View view;
    private View footer;
    private ListView listViewFavQuotes;
    private FavoriteQuotesAdapter favoriteQuotesAdapter;
    /**
     * loadingLayout is hidden after any reply has been handled, whether it held quotes or not;
     * layoutNoQuote is shown only while no quote is listed.
     */
    private RelativeLayout loadingLayout, layoutNoQuote;
    private ArrayList<FavoritePoemsListItem> arrayOfFavoriteQuotes;
    private String deviceID;
    /**
     * Shared by all rows and clicks, so each holds only the drawable chosen most recently.
     */
    private Drawable likeImage, tempImage;

    /**
     * Offset of the next page to request. It is advanced by 10 as soon as a request is sent, not
     * when its reply arrives, so after the first request it is 10 and the next scroll asks for the
     * page starting at 10.
     */
    private int lastFetched;

    private String myJSON;
    /**
     * Once true it blocks further scroll-triggered requests; only onCreateView clears it.
     */
    private boolean isLast = false;
    private TextView textViewNoQuote;
    Activity titleChange;

    private DBFunctions dbFunctions = new DBFunctions();
    private AMLFunctions amlFunctions = new AMLFunctions();

    /**
     * The clicked view's parent must be the row the ListView knows, or the position lookup fails.
     * The list has no header rows, so the position is also the adapter index.
     */
    private void startPoemIntent(View v){
        int position = listViewFavQuotes.getPositionForView((View)v.getParent());
        FavoritePoemsListItem item = favoriteQuotesAdapter.getItem(position);
        AMLFunctions.gotoPoem(getActivity(), item.poemID);	}

    /**
     * from is the offset, count the page size, and isFirst marks the initial page, which creates
     * the adapter. The fetch runs off the main thread and the reply is handled in onPostExecute on
     * the main thread.
     */
    public void getTrendings(int from, final int count, final boolean isFirst){
         class GetDataJSON extends AsyncTask<String, Void, String> {

            int from, count;

            public GetDataJSON(int s, int c){
                from = s;
                count = c;
            }

            @Override
            protected String doInBackground(String... params) {
                String result = dbFunctions.getTrending(from, count, 2, deviceID, 1);
                return result;
            }

            @Override
            protected void onPostExecute(String result){
                // A reply that arrives after the screen was left has no views to fill.
                if (!isAdded())
                    return;
                myJSON=result;
                JSONObject jsonObj;
                JSONArray daily_quotes;

                // An empty or missing response shows the "no quote" panel while no quote is
                // listed.
                if (result==null||result.equals("")){
                    if (isFirst || favoriteQuotesAdapter == null || favoriteQuotesAdapter.isEmpty())
                        layoutNoQuote.setVisibility(View.VISIBLE);
                }else{
                    try {
                        jsonObj = new JSONObject(myJSON);

                        daily_quotes = jsonObj.getJSONArray("fav_quotes_daily");

                        // This new list becomes the adapter's backing list only when an adapter is
                        // created below; otherwise quotes go through the adapter into the list it
                        // already holds.
                        arrayOfFavoriteQuotes = new ArrayList<>();
                        // Asking for 10 and getting 7 ends paging. A page of exactly 10 keeps
                        // paging open, so the end is found only when a later request returns
                        // fewer, possibly zero.
                        if (daily_quotes.length() != count){
                            // Last element
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }

                        String strPoemName, strText, strLikeCount, strAuthorName, strPoemID, strAuthorID;
                        boolean booIsLiked;
                        // The adapter is created on the first page, or on the first page that
                        // arrives after it failed; later pages append to it.
                        if (isFirst || favoriteQuotesAdapter == null){
                            favoriteQuotesAdapter = new FavoriteQuotesAdapter(getContext(), arrayOfFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoriteQuotesAdapter);
                        }
                        layoutNoQuote.setVisibility(View.GONE);
                        // Each quote is appended and the list is refreshed right after it, so rows
                        // appear in reply order after the existing ones.
                        for(int i=0;i<daily_quotes.length();i++){
                            strPoemName = daily_quotes.getJSONObject(i).getString("PoemName");
                            strPoemID = daily_quotes.getJSONObject(i).getString("PID");
                            strText = daily_quotes.getJSONObject(i).getString("Text");
                            strAuthorID = daily_quotes.getJSONObject(i).getString("AuthorID");
                            strLikeCount = daily_quotes.getJSONObject(i).getString("LikeCount");
                            strAuthorName = daily_quotes.getJSONObject(i).getString("AuthorName");

                            booIsLiked = daily_quotes.getJSONObject(i).getString("isLiked").equals("1");

                            FavoritePoemsListItem newItem = new FavoritePoemsListItem(strAuthorID, strAuthorName, strPoemName, strPoemID, strText, strLikeCount, booIsLiked);

                            favoriteQuotesAdapter.add(newItem);
                            favoriteQuotesAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // A malformed entry stops parsing there; quotes already added from this
                        // page stay listed.
                        e.printStackTrace();
                    }
                }
                // Runs after both branches and after a parse failure, so no reply leaves the
                // loading panel showing.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_poems, container, false);

        listViewFavQuotes = view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = view.findViewById(R.id.textview_no_fav_quote);

        // The footer is the last row of the list and the scroll check below keys on it; passing
        // false to addFooterView keeps it from being selected.
        footer = inflater.inflate(R.layout.footer_main, null);

        listViewFavQuotes.addFooterView(footer, null, false);
        // Must be set before the first request, because the background fetch reads deviceID.
        deviceID = Constants.getDeviceID(getContext());

        layoutNoQuote.setVisibility(View.GONE);
        lastFetched = 0;
        isLast = false;

        getTrendings(lastFetched, 10, true);

        lastFetched += 10;

        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    // getCount includes the footer, so this holds once the last row is in view.
                    // Each stop at the bottom sends another request even while an earlier page is
                    // still on its way; the requests ask for different offsets because lastFetched
                    // moves on each time.
                    if (listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1) {
                        // now you know the list has reached its bottom, do what you need

                        if (!isLast){
                            // Fetch the next page of quotes
                            getTrendings(lastFetched, 10, false);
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
     * The layout id is 0 because getView inflates its own row layout.
     */
    public class FavoriteQuotesAdapter extends ArrayAdapter<FavoritePoemsListItem> {
        public FavoriteQuotesAdapter(Context context, ArrayList<FavoritePoemsListItem> favoriteQuotes) {
            super(context, 0, favoriteQuotes);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final FavoritePoemsListItem favoritePoemsListItem = getItem(position);
            // A recycled row keeps its old listeners and images until they are all set again below
            // for the current item.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_poems, parent, false);
            }

            TextView poemName = convertView.findViewById(R.id.txtFavQuoteName1);
            TextView authorName = convertView.findViewById(R.id.txtAuthorName);
            TextView text = convertView.findViewById(R.id.txtFavQuote);
            TextView likeCount = convertView.findViewById(R.id.txtFavQuoteLikeCount);
            ImageView poster = convertView.findViewById(R.id.imageViewFavQuotePoster);
            ImageButton imgFavItemLike = convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imgShare = convertView.findViewById(R.id.imageViewFavQuoteShare);

            // The author's picture is found by author id: for id 42 the URL is the base address
            // followed by "42.jpg". The placeholder shows while it loads.
            String poster_url = Constants.AUTHOR_IMAGE_URL + favoritePoemsListItem.authorID + ".jpg";

            GlideApp.with(getContext())
                    .load(poster_url)
                    .placeholder(R.drawable.author)
                    .into(poster);

            poemName.setText(favoritePoemsListItem.poemName);
            text.setText(favoritePoemsListItem.text);
            likeCount.setText(favoritePoemsListItem.likeCount);
            authorName.setText(favoritePoemsListItem.authorName);

            // The heart follows isLiked, which FavQuoteTask changes only after a reply that is not
            // a failure.
            if (favoritePoemsListItem.isLiked){
                likeImage = getResources().getDrawable(R.drawable.heart);
            }else{
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            }
            imgFavItemLike.setImageDrawable(likeImage);

            poemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });

            poster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });

            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = listViewFavQuotes.getPositionForView((View)v.getParent());
                    FavoritePoemsListItem item = favoriteQuotesAdapter.getItem(position);

                    // The shared text is author and poem name, a blank line, the quote, then the
                    // app link.
                    String extra_text = item.authorName + " - " + item.poemName  + "\n\n" +item.text + " https://share.example/app";
                    // The analytics event records the poem name of the shared quote.
                    AMLFunctions.firebaseEvent(getContext(), "Share", "POEM_NAME", item.poemName);
                    Intent sendIntent = amlFunctions.createShareIntent(extra_text);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, extra_text);
                    startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.shareVia)));
                }
            });

            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public void onClick(final View v) {
                    // The image swap targets the second child of the like button's parent layout,
                    // so the row layout must keep that child order.
                    final ImageButton btnChild = (ImageButton) ((LinearLayout) v.getParent()).getChildAt(1);
                    final FavoritePoemsListItem finalFavoritePoemsListItem = favoritePoemsListItem;

                    // One task per click. Only one of the two animations below is started, so the
                    // task is executed once, which AsyncTask requires.
                    final FavQuoteTask t = new FavQuoteTask(finalFavoritePoemsListItem, "notheader");

                    // Grows the button from nothing to full size about its centre over 200 ms.
                    // When it ends, the like is sent as "1" and the filled heart is shown. Because
                    // fill-after is off, the button returns to its normal scale.
                    ScaleAnimation s = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    s.setDuration(200);
                    s.setFillAfter(false);
                    s.setAnimationListener(new Animation.AnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            t.execute("1");
                            btnChild.setImageDrawable(tempImage);
                        }
                        @Override public void onAnimationRepeat(Animation animation) {}
                        @Override public void onAnimationStart(Animation animation) {}

                    });

                    // The opposite path: the button shrinks to nothing about its centre, then the
                    // unlike is sent as "0" and the empty heart is shown.
                    ScaleAnimation m = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    m.setDuration(200);
                    m.setFillAfter(false);
                    m.setAnimationListener(new Animation.AnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            t.execute("0");
                            btnChild.setImageDrawable(tempImage);
                        }
                        @Override public void onAnimationRepeat(Animation animation) {}
                        @Override public void onAnimationStart(Animation animation) {}

                    });

                    // The current isLiked picks the path, so a liked quote is unliked and any
                    // other quote is liked.
                    if (finalFavoritePoemsListItem.isLiked) {
                        imgFavItemLike.startAnimation(m);
                    }else{
                        imgFavItemLike.startAnimation(s);
                    }
                }
            });

            // Opens the same poem as a click on the name or the picture.
            text.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    int position = listViewFavQuotes.getPositionForView((View)v.getParent());
                    FavoritePoemsListItem item = favoriteQuotesAdapter.getItem(position);
                    AMLFunctions.gotoPoem(getActivity(), item.poemID);
                }
            });
            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Sends one like or unlike for one poem and applies the reply to that item. params[0] carries
     * the like type, "1" or "0" from the like button.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        FavoritePoemsListItem favoritePoemsListItem;
        String itemType;
        String result;
        String likeType;

        public FavQuoteTask(FavoritePoemsListItem poem_info, String type){
            favoritePoemsListItem = poem_info;
            itemType = type;
        }

        @Override
        protected String doInBackground(String... params) {
            try{
                likeType = params[0];

                result = dbFunctions.setLikeFav(deviceID, likeType, "2", favoritePoemsListItem.poemID);

                // A reply other than "error" loses its newlines so the count shows on one line. If
                // the call throws, result keeps its earlier value, null before any assignment, and
                // that value reaches onPostExecute.
                if (!result.equals("error")){
                    result = result.replace("\n", "");
                }
            }catch(Exception e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){

            // A failed request leaves the poem as it was, and its row is drawn again from it.
            if (AMLFunctions.isFailedReply(result)) {
                favoriteQuotesAdapter.notifyDataSetChanged();
                return;
            }

            // isLiked changes only when likeType is exactly "1" or "0".
            if (likeType.equals("1")){
                favoritePoemsListItem.isLiked = true;
            }else if (likeType.equals("0")){
                favoritePoemsListItem.isLiked = false;
            }
            // The server reply becomes the displayed like count as is.
            favoritePoemsListItem.likeCount = result;
            // The redraw brings each row's heart and count in line with the item, undoing the
            // heart the animation set if the reply did not change isLiked.
            favoriteQuotesAdapter.notifyDataSetChanged();

        }
    }
}
