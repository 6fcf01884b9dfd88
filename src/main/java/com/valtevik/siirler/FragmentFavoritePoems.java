/*
 * Shows the current device's favorite poems as a list that loads ten at a time and lets the user
 * open, share or like each poem. onCreateView adds a footer to the list and asks getFavorites for
 * the first page. A scroll listener then asks for each next page until a short page sets isLast.
 * Each page is fetched in the background, parsed from the "fav_poems" JSON array and appended to
 * the FavoritePoemsAdapter made for the first page. A tap on the heart plays a scale animation and
 * then runs a FavQuoteTask, whose reply sets the poem's liked state and count and redraws the
 * list.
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

public class FragmentFavoritePoems extends Fragment {


    private ListView listViewFavQuotes;
    private ArrayList<FavoritePoemsListItem> arrayOfFavoriteQuotes;
    private String myJSON;
    Activity titleChange;
    View view;
    /**
     * layoutNoQuote is the panel shown when there are no favorites; loadingLayout is hidden once
     * any page reply has been handled.
     */
    private RelativeLayout layoutNoQuote, loadingLayout;
    private TextView textViewNoQuote;
    /**
     * Set when a page comes back shorter than asked for. It stops further page loads and is
     * cleared only in onCreateView.
     */
    private boolean isLast;
    private View footer;
    /**
     * Offset of the next page to request. It moves ahead by 10 as soon as a request starts, not
     * when the reply arrives.
     */
    private int lastFetched;
    /**
     * Made when the first page arrives; later pages append to it.
     */
    private FavoritePoemsAdapter favoritePoemsAdapter;
    /**
     * Read in onCreateView and sent with both the favorites request and the like request.
     */
    private String deviceID;
    /**
     * Scratch drawables shared by all rows and overwritten just before each use.
     */
    private Drawable likeImage, tempImage;
    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();

    @Override
    public void onAttach(Activity activity) {


        super.onAttach(activity);

    }

    /**
     * Sends one like ("1") or unlike ("0") for one poem in the background and applies the reply to
     * that poem's list item on the main thread. As an AsyncTask, each instance can be executed
     * only once.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {
        FavoritePoemsListItem favoritePoemsListItem;
        String result, itemType, likeType;

        public FavQuoteTask(FavoritePoemsListItem favoritePoemsListItem, String buttonType) {
            this.favoritePoemsListItem = favoritePoemsListItem;
            this.itemType = buttonType;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // This writes the task's own field, and onPostExecute reads it back to decide the
                // new liked state.
                likeType = strings[0];
                // The request carries the device ID, the like type, the fixed value "2" (also
                // passed by getFavorites) and the poem ID. The reply text is later shown as the
                // poem's like count.
                result = dbFunctions.setLikeFav(deviceID, likeType, "2", favoritePoemsListItem.poemID);
                // An "error" reply is passed on unchanged, while other replies lose their
                // newlines; for example "15\n" becomes "15". If the request throws, result keeps
                // its current value, which is null for a new task.
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Only "1" or "0" changes isLiked. A failed request leaves the poem as it was, and its row is
         * drawn again from it.
         */
        protected void onPostExecute(final String likeCount) {
            if (AMLFunctions.isFailedReply(likeCount)) {
                favoritePoemsAdapter.notifyDataSetChanged();
                return;
            }

            if (likeType.equals("1")) {
                favoritePoemsListItem.isLiked = true;
            } else if (likeType.equals("0")) {
                favoritePoemsListItem.isLiked = false;
            }
            // The reply text is stored as is and shown directly in the row's count view.
            favoritePoemsListItem.likeCount = likeCount;
            favoritePoemsAdapter.notifyDataSetChanged();
        }
    }

    private void startPoemIntent(View v) {

        // Works for any view inside a row. No header views are added, so the list position is also
        // the adapter index.
        int position = listViewFavQuotes.getPositionForView((View) v.getParent());
        FavoritePoemsListItem item = favoritePoemsAdapter.getItem(position);

        AMLFunctions.gotoPoem(getActivity(), item.poemID);
    }

    /**
     * Binds one FavoritePoemsListItem to a list_item_favorite_poems row. Every listener is set
     * again on each bind because recycled rows arrive still carrying another item's listeners.
     */
    public class FavoritePoemsAdapter extends ArrayAdapter<FavoritePoemsListItem> {
        public FavoritePoemsAdapter(Context context, ArrayList<FavoritePoemsListItem> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FavoritePoemsListItem favoritePoemsListItem = getItem(position);


            // Reuse the recycled row view when there is one
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_poems, parent, false);
            }


            TextView txtPoemName = convertView.findViewById(R.id.txtFavQuoteName1);
            TextView txtAuthorName = convertView.findViewById(R.id.txtAuthorName);
            TextView txtPoemText = convertView.findViewById(R.id.txtFavQuote);
            TextView txtPoemLikeCount = convertView.findViewById(R.id.txtFavQuoteLikeCount);
            ImageView imgFavItemPoster = convertView.findViewById(R.id.imageViewFavQuotePoster);
            final ImageButton imgFavItemLike = convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imgFavItemShare = convertView.findViewById(R.id.imageViewFavQuoteShare);


            // The author picture is fetched by authorID plus ".jpg", with the placeholder drawn
            // until it loads.
            GlideApp
                    .with(getContext())
                    .load(Constants.AUTHOR_IMAGE_URL + favoritePoemsListItem.authorID + ".jpg")
                    .placeholder(R.drawable.nomovie)
                    .into(imgFavItemPoster);


            txtPoemName.setText(favoritePoemsListItem.poemName);
            txtPoemText.setText(favoritePoemsListItem.text);
            txtPoemLikeCount.setText(favoritePoemsListItem.likeCount);
            txtAuthorName.setText(favoritePoemsListItem.authorName);

            // The heart reflects the stored isLiked, so the notifyDataSetChanged calls in
            // FavQuoteTask redraw it from the confirmed state.
            if (favoritePoemsListItem.isLiked) {
                likeImage = getResources().getDrawable(R.drawable.heart);
            } else {
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            }


            imgFavItemLike.setImageDrawable(likeImage);

            txtPoemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });

            imgFavItemPoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });

            imgFavItemShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AMLFunctions.firebaseEvent(getContext(), "Share", "POEM_NAME", favoritePoemsListItem.poemName);

                    // The item is looked up again from the clicked row's position. The shared text
                    // is built like "Author - Poem", a blank line, the poem text, then the link.
                    int position = listViewFavQuotes.getPositionForView((View) view.getParent());
                    FavoritePoemsListItem item = favoritePoemsAdapter.getItem(position);
                    String shareData = item.authorName + " - " + item.poemName + "\n\n" + item.text + " https://link.example/app";
                    Intent shareIntent = amlFunctions.createShareIntent(shareData);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareData);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareVia)));
                }
            });

            imgFavItemLike.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The drawable swap targets the second child of the like button's parent
                    // LinearLayout, so the row layout must keep an ImageButton at index 1 there.
                    final ImageButton btnChild = (ImageButton) ((LinearLayout) v.getParent()).getChildAt(1);
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(favoritePoemsListItem, "notheader");

                    // Both animations scale around the view's centre for 200 ms. Only when an
                    // animation ends is the heart swapped and the request sent: grow sends "1" and
                    // shrink sends "0".
                    final ScaleAnimation grow = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                    grow.setDuration(200);
                    grow.setFillAfter(false);

                    grow.setAnimationListener(new Animation.AnimationListener() {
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

                    final ScaleAnimation shrink = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    shrink.setDuration(200);
                    shrink.setFillAfter(false);
                    shrink.setAnimationListener(new Animation.AnimationListener() {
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

                    // The direction comes from the stored isLiked, which changes only after the
                    // server replies.
                    if (favoritePoemsListItem.isLiked) {
                        imgFavItemLike.startAnimation(shrink);
                    } else {
                        imgFavItemLike.startAnimation(grow);
                    }
                }
            });

            // Tapping the poem text opens the poem in the same way as tapping the title or the
            // picture.
            txtPoemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = listViewFavQuotes.getPositionForView((View) view.getParent());
                    FavoritePoemsListItem item = favoritePoemsAdapter.getItem(position);
                    AMLFunctions.gotoPoem(getActivity(), item.poemID);
                }
            });

            return convertView;
        }
    }

    /**
     * Requests count favorites starting at offset from and appends them to the list. Only the call
     * from onCreateView passes _firstTry as true, which makes a new adapter for the list.
     */
    public void getFavorites(final int from, final int count, final boolean _firstTry) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from, count;

            public GetDataJSON(int from, int count) {
                this.from = from;
                this.count = count;
            }

            @Override
            protected String doInBackground(String... params) {

                // Returns the raw reply text, which onPostExecute parses.
                String uri = dbFunctions.getFavorites(from, count, 2, deviceID, AMLFunctions.getFirebaseID());
                return uri;
            }

            @Override
            protected void onPostExecute(String result) {
                // A reply that arrives after the screen was left has no views to fill.
                if (!isAdded())
                    return;
                myJSON = result;
                JSONArray favs;
                String poemName, poemID, text, likeCount, authorID, authorName;
                if (myJSON != null && !myJSON.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        favs = jsonObj.getJSONArray("fav_poems");
                        arrayOfFavoriteQuotes = new ArrayList<FavoritePoemsListItem>();
                        // A short page means the end of the list. Asking for 10 and getting 7 sets
                        // isLast and hides the footer. A full page of 10 keeps paging on, so the
                        // next request may return 0 items and end it.
                        if (!(favs.length() == count)) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }

                        // Only the first page or a missing adapter creates one; later pages add to
                        // the existing one.
                        if (_firstTry || favoritePoemsAdapter == null) {
                            favoritePoemsAdapter = new FavoritePoemsAdapter(getContext(), arrayOfFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoritePoemsAdapter);
                        }
                        // The panel is hidden whenever the reply parses, even if the array is
                        // empty.
                        layoutNoQuote.setVisibility(View.GONE);

                        // Every entry must have all six keys. A missing key throws JSONException,
                        // which ends the loop but keeps the items already added.
                        for (int i = 0; i < favs.length(); i++) {
                            poemName = favs.getJSONObject(i).getString("PoemName");
                            poemID = favs.getJSONObject(i).getString("PID");

                            text = favs.getJSONObject(i).getString("Text");
                            authorID = favs.getJSONObject(i).getString("AuthorID");
                            likeCount = favs.getJSONObject(i).getString("LikeCount");
                            authorName = favs.getJSONObject(i).getString("AuthorName");


                            FavoritePoemsListItem newFavOb = new FavoritePoemsListItem(authorID, authorName, poemName, poemID, text, likeCount, true);


                            favoritePoemsAdapter.add(newFavOb);
                            favoritePoemsAdapter.notifyDataSetChanged();

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                } else {
                    // A null or empty reply counts as having no favorites, unless some are listed.
                    if (_firstTry || favoritePoemsAdapter == null || favoritePoemsAdapter.isEmpty())
                        layoutNoQuote.setVisibility(View.VISIBLE);
                }
                // Runs for every reply that reaches this point, including one whose JSON failed to
                // parse.
                loadingLayout.setVisibility(View.GONE);
            }
        }

        GetDataJSON g = new GetDataJSON(from, count);
        g.execute();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_favorite_poems, container, false);

        listViewFavQuotes = view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = view.findViewById(R.id.textview_no_fav_quote);
// set items for add footer
        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added before any adapter is set, since setAdapter runs only when the first
        // reply arrives. Passing false makes the footer unselectable.
        listViewFavQuotes.addFooterView(footer, null, false);
        deviceID = Constants.getDeviceID(getContext());

        layoutNoQuote.setVisibility(View.GONE);

        // Paging state is reset each time the view is built, so a rebuilt view starts again from
        // offset 0.
        lastFetched = 0;
        isLast = false;
        getFavorites(0, 10, true);
        // After this, lastFetched is 10, so the first scroll load asks for items 10 to 19.
        lastFetched += 10;
        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int scrollState) {
                // Load the next page once scrolling stops at the end of the list
                if (scrollState == SCROLL_STATE_IDLE && listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1 && !isLast) {

                    getFavorites(lastFetched, 10, false);
                    lastFetched += 10;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        return view;
    }


}
