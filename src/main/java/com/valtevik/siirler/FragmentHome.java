/*
 * Shows a home screen with one random poem quote in a list header and a paged list of daily quotes
 * below it, each row with like and share buttons and links to the poem or its author. onCreateView
 * wires the header views, asks for a random quote and the first page of 10 daily quotes; later
 * pages are requested when scrolling stops at the footer. AsyncTasks call DBFunctions in the
 * background with the device ID, then parse the JSON replies on the main thread into the shared
 * adapter and header views. A like tap plays a 200 ms scale animation, then sends the like or
 * unlike request and swaps the heart drawable; the row is redrawn once the server replies. Search
 * from the options menu opens a results fragment on the back stack.
 */
package com.valtevik.siirler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.GlideApp;
import com.valtevik.siirler.ListItems.MainListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the adapter, the AsyncTasks and the listeners; only
 * doInBackground runs off the main thread, and it reads just devID, dbFunctions and its own task
 * fields.
 */
public class FragmentHome extends Fragment

{

    /**
     * Instance used only for createShareIntent; the other AMLFunctions calls in this class are
     * static.
     */
    private AMLFunctions amlFunctions = new AMLFunctions();
    /**
     * Set in onAttach, which runs before onCreateView reads it to set the window title.
     */
    Activity titleChange;
    private LinearLayout lytMain, lytRandom, lytImages;
    private TextView txtRandomQuote;
    private ImageView imgRandomLike, imgRandomShare, imgRandomNext;
    private ProgressBar randomProgress;
    private TextView txtRandomName1, txtRandomAuthor;
    /**
     * Root of the inflated fragment layout, kept so the daily-quote reply can find the loading
     * panel inside it.
     */
    View view;
    private RelativeLayout loadingLayout;
    DBFunctions dbFunctions = new DBFunctions();
    /**
     * Holds the latest reply and is overwritten by both the daily and the random tasks, so it only
     * reflects whichever finished last.
     */
    String myJSON = "";
    private Activity mainActivity;
    private ListView listViewMain;
    /**
     * Scratch drawables reassigned on each bind or tap; nothing reads them after the call that set
     * them.
     */
    private Drawable likeImage, tempImage;
    /**
     * Replaced with a new empty list on every daily reply; only the list passed to a newly built
     * adapter backs the ListView.
     */
    private ArrayList<MainListItem> arrayOfDailyQuotes;
    MainAdapter mainAdapter;
    /**
     * Offset of the next daily page, advanced by howMany as soon as a request is started rather
     * than when it replies: 0 for the first page, then 10, then 20 after the first scroll load.
     */
    private int lastFetched;
    /**
     * Set when a reply holds a different number of items than asked for; once true, scrolling no
     * longer requests pages and the footer is hidden.
     */
    private boolean isLast;
    /**
     * ANDROID_ID of the device, read in onCreateView and sent with every fetch and like request.
     */
    private String devID = "";
    private View footer;
    /**
     * Page size for daily quotes, used both as the request count and as the step added to
     * lastFetched.
     */
    private final int howMany = 10;
    private boolean showAd = true;
    /**
     * Decides whether a tap on the header heart plays the unlike or the like animation; set from
     * each random reply and by RandomQuoteLike.
     */
    private boolean isRandomLiked = false;
    /**
     * Display width in pixels, measured in onCreateView.
     */
    int screenWidth = 0;
    /**
     * ID of the quote now shown in the header, replaced by each random reply and read by the
     * header tap and like handlers; empty until the first reply.
     */
    private String randomPoemID = "";
    SearchView searchView;


    /**
     * Opens the author screen for the row that holds v; v must be a direct child of the row's root
     * view, since the row is found through its parent.
     */
    private void startAuthorIntent(View v) {

        // The list has a header view, so adapter positions are shifted by one
        final int position = listViewMain.getPositionForView((View) v.getParent()) - 1;
        MainListItem item = mainAdapter.getItem(position );

        // Uses the item's author ID and name, so the author screen shows the row's author even if
        // its text view was changed.
        AMLFunctions.gotoAuthor(FragmentHome.this.getActivity(),item.authorID,item.authorName);

    }


    /**
     * Binds each MainListItem to a list_item_home row, reusing convertView when the ListView
     * offers one. All listeners are set again on every bind, so a recycled row never keeps
     * handlers of the item it showed before.
     */
    public class MainAdapter extends ArrayAdapter<MainListItem> {

        public MainAdapter(Context context, ArrayList<MainListItem> MainListItem) {
            super(context, 0, MainListItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get the data item for this position
            final MainListItem mainListItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // attachToRoot is false because the ListView attaches the returned row itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_home, parent, false);
            }
            // Lookup view for data population
            TextView txtMainItemName1 = convertView.findViewById(R.id.txtMainItemName1);
            TextView txtMainItemQuote = convertView.findViewById(R.id.txtMainItemQuote);
            TextView txtMainItemLikeCount = convertView.findViewById(R.id.txtMainItemLikeCount) ;
            ImageView imgMainItemPoster = convertView.findViewById(R.id.imgMainItemPoster);
            final ImageButton imgMainItemLike = convertView.findViewById(R.id.imgMainItemLike);
            ImageButton imgMainItemShare = convertView.findViewById(R.id.imgMainItemShare);
            final TextView txtMainAuthor = convertView.findViewById(R.id.txt_main_author);

            // Populate the data into the template view using the data object
            GlideApp.with(getActivity())
                    .load(Constants.AUTHOR_IMAGE_URL + mainListItem.authorID + ".jpg")
                    .placeholder(R.drawable.author)
                    .into(imgMainItemPoster);


            // likeCount is a String taken from the JSON, so this setText takes text and not a
            // resource ID.
            txtMainItemName1.setText(mainListItem.name);
            txtMainItemQuote.setText(mainListItem.text);
            txtMainItemLikeCount.setText(mainListItem.likeCount);
            txtMainAuthor.setText(mainListItem.authorName);

            // The heart is chosen from the item on every bind, so a recycled row does not keep the
            // previous item's heart.
            if (mainListItem.isLiked){
                likeImage = getResources().getDrawable(R.drawable.heart);
            } else {
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            }

            imgMainItemLike.setImageDrawable(likeImage);

            // Name, quote and poster all open the poem; each finds its item by position at click
            // time, removing one for the header as startAuthorIntent does.
            txtMainItemName1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final int position = listViewMain.getPositionForView((View) v.getParent()) - 1;
                    MainListItem item = mainAdapter.getItem(position);

                    AMLFunctions.gotoPoem(FragmentHome.this.getActivity(),item.poemID);

                }
            });

            txtMainItemQuote.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final int position = listViewMain.getPositionForView((View) v.getParent()) - 1;
                    MainListItem item = mainAdapter.getItem(position);

                    AMLFunctions.gotoPoem(FragmentHome.this.getActivity(),item.poemID);
                }
            });

            imgMainItemPoster.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final int position = listViewMain.getPositionForView((View) v.getParent()) - 1;
                    MainListItem item = mainAdapter.getItem(position);

                    AMLFunctions.gotoPoem(FragmentHome.this.getActivity(),item.poemID);
                }
            });

            // The shared text is author, a dash, the poem name, a blank line, then the quote with
            // a link appended; a share event is logged before the chooser opens.
            imgMainItemShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final int position = listViewMain.getPositionForView((View) v.getParent()) - 1;
                    MainListItem item = mainAdapter.getItem(position);

                    String shareString = item.authorName + " - " + item.name + "\n" + "\n" + item.text + " https://app.example/share";
                    AMLFunctions.firebaseEvent(getContext(), "Share", "POEM_NAME", item.name);
                    Intent sIntent = amlFunctions.createShareIntent(shareString);
                    startActivity(Intent.createChooser(sIntent, getResources().getString(R.string.shareVia)));

                }
            });

            txtMainAuthor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startAuthorIntent(v);
                }
            });


            // Unlike the other handlers, this one acts on mainListItem captured at bind time,
            // which stays right because the listener is replaced whenever the row is rebound.
            imgMainItemLike.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    LinearLayout lytLike = (LinearLayout) v.getParent();
                    final ImageButton btn = (ImageButton) lytLike.getChildAt(1);

                    // Grows the button from zero to full size around its centre over 200 ms; it is
                    // played for an item not yet liked.
                    ScaleAnimation anim = new ScaleAnimation(
                            0f, 1f, 0f, 1f,
                            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    anim.setDuration(200);
                    anim.setFillAfter(false);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation arg0) {

                            // The request is created only when the animation ends, so the server
                            // call starts about 200 ms after the tap.
                            FavQuoteTask task = new FavQuoteTask(mainListItem, "notheader");





                            // The filled heart is shown at once, before the reply; isLiked and the
                            // count change only when FavQuoteTask finishes.
                            tempImage = getResources().getDrawable(R.drawable.heart);

                            task.execute("1");
                            imgMainItemLike.setImageDrawable(tempImage);

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }
                    });

                    // Shrinks the button from full size to zero around its centre; it is played
                    // for an item already liked and ends by sending "0".
                    ScaleAnimation anim1 = new ScaleAnimation(
                            1f, 0f, 1f, 0f,
                            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    anim1.setDuration(200);
                    anim1.setFillAfter(false);
                    anim1.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation arg0) {

                            FavQuoteTask task = new FavQuoteTask(mainListItem, "notheader");





                            // The empty heart is shown right away, with the item itself updated
                            // later by the task's reply.
                            tempImage = getResources().getDrawable(R.drawable.heartnot);

                            task.execute("0");
                            imgMainItemLike.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }
                    });


                    // The choice reads isLiked, which changes only in FavQuoteTask.onPostExecute,
                    // so taps made before a reply arrives all repeat the same action.
                    if (mainListItem.isLiked) {


                        imgMainItemLike.startAnimation(anim1);
                    } else {

                        imgMainItemLike.startAnimation(anim);
                    }


                }
            });

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Fetches iHowMany daily quotes starting at offset iStart; _firstTry is true only for the call
     * made from onCreateView.
     */
    public void getDailyQuotes(int iStart, int iHowMany,boolean _firstTry) {

        // from and count are copied into the task so doInBackground reads them off the main
        // thread.
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from;
            int count;

            public GetDataJSON(int from, int count) {
                super();

                this.from = from;
                this.count = count;

            }

            @Override
            protected void onPostExecute(String result) {
                // The loading panel is looked up again on each reply and hidden whether or not the
                // reply holds data.
                loadingLayout = view.findViewById(R.id.loadingPanel_home);
                loadingLayout.setVisibility(View.GONE);
                myJSON = result;

                // A null or empty reply adds nothing and only shows a toast, and only while the
                // fragment is still attached.
                if(myJSON != null && !myJSON.isEmpty()) {

                    try {

                        JSONObject jsonObj = new JSONObject(myJSON);
                        // The reply must be an object with a daily_quotes array; a missing key
                        // throws and is caught below, leaving the list as it was.
                        JSONArray jArr = jsonObj.getJSONArray("daily_quotes");

                        arrayOfDailyQuotes = new ArrayList<MainListItem>();

                        // Example: asking for 10 and getting 7 marks the end and hides the footer;
                        // if the last page holds exactly 10, the next request returns 0 and sets
                        // it then.
                        if (jArr.length() != iHowMany) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }


                        // The adapter is built on the first load, or on the first page that arrives
                        // when that load brought none; later pages are appended to that same adapter.
                        if (_firstTry || mainAdapter == null) {
                            mainAdapter = new MainAdapter(mainActivity, arrayOfDailyQuotes);

                            listViewMain.setAdapter(mainAdapter);




                            // Each element must carry every key read here or getString throws;
                            // isLiked becomes true only for the string "1".
                            for (int i = 0; i < jArr.length(); i++) {
                                String poemName = jArr.getJSONObject(i).getString("Name");
                                String poemID = jArr.getJSONObject(i).getString("PoemID");
                                String poemText = jArr.getJSONObject(i).getString("Text");
                                String likeCount = jArr.getJSONObject(i).getString("LikeCount");
                                String authorID = jArr.getJSONObject(i).getString("authorID");
                                String authorName = jArr.getJSONObject(i).getString("authorName");

                                String tempIsLiked = jArr.getJSONObject(i).getString("isLiked");
                                boolean isLiked;

                                if (tempIsLiked.equals("1")) {
                                    isLiked = true;
                                } else {
                                    isLiked = false;
                                }


                                MainListItem item = new MainListItem(poemID, poemName, poemText, likeCount, isLiked, authorID, authorName);
                                // ArrayAdapter.add notifies the list by default, so rows appear as
                                // they are added.
                                mainAdapter.add(item);
                            }

                        } else {


                            // Pages after the first are appended to the existing adapter, so
                            // earlier rows stay and the list grows.
                            for (int i = 0; i < jArr.length(); i++) {

                                String poemName = jArr.getJSONObject(i).getString("Name");
                                String poemID = jArr.getJSONObject(i).getString("PoemID");
                                String poemText = jArr.getJSONObject(i).getString("Text");
                                String likeCount = jArr.getJSONObject(i).getString("LikeCount");
                                String authorID = jArr.getJSONObject(i).getString("authorID");
                                String authorName = jArr.getJSONObject(i).getString("authorName");

                                String tempIsLiked = jArr.getJSONObject(i).getString("isLiked");
                                boolean isLiked;

                                if (tempIsLiked.equals("1")) {
                                    isLiked = true;
                                } else {
                                    isLiked = false;
                                }

                                MainListItem item = new MainListItem(poemID, poemName, poemText, likeCount, isLiked, authorID, authorName);
                                mainAdapter.add(item);
                                mainAdapter.notifyDataSetChanged();

                            }
                        }

                    } catch (JSONException e) {
                        // Items added before the element that failed to parse stay in the list;
                        // the error is only printed.
                        e.printStackTrace();
                    }
                } else {
                    if (isAdded()) {
                        Toast.makeText(getContext(), getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }
                }

            }

            @Override
            protected String doInBackground(String... arg0) {



                // Runs off the main thread and returns the raw reply, or whatever DBFunctions
                // gives back on failure, for onPostExecute to check.
                return dbFunctions.getDailyQuotes(this.from, this.count,devID);

            }
        }

        GetDataJSON g = new GetDataJSON(iStart, iHowMany);
        g.execute();

    }

    /**
     * Fills the header with a random quote; called from onCreateView and from the next button,
     * each time with offset 0 and count 1.
     */
    public void getRandomQuotes(int iStart, int iHowMany, int _type) {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from;
            int count;
            int type;

            public GetDataJSON(int from, int count, int type) {
                super();

                this.from = from;
                this.count = count;
                this.type = type;

            }

            @Override
            protected void onPostExecute(String result) {

                myJSON = result;

                // Attachment is checked first because the header views and resources are used only
                // while the fragment has an activity.
                if (isAdded() && myJSON != null && !myJSON.isEmpty() ) {

                    try {

                        JSONObject jsonObj = new JSONObject(myJSON);
                        // The reply must be an object with a random_quote array.
                        JSONArray jArr = jsonObj.getJSONArray("random_quote");

                        // This shares isLast with daily paging: with a count of 1, a random reply
                        // holding no quote also stops daily pages and hides the footer.
                        if (jArr.length() != iHowMany) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }

                        // Each element overwrites the header, so if more than one arrives the last
                        // one is shown and its ID kept.
                        for (int i = 0; i < jArr.length(); i++) {

                            String poemName = jArr.getJSONObject(i).getString("Name");
                            String poemText = jArr.getJSONObject(i).getString("Text");
                            randomPoemID = jArr.getJSONObject(i).getString("ID");
                            String likeCount = jArr.getJSONObject(i).getString("LikeCount");
                            String tempIsLiked = jArr.getJSONObject(i).getString("isLiked");
                            String authorName = jArr.getJSONObject(i).getString("AuthorName");

                            // Here only "0" means not liked and any other value means liked, while
                            // the daily list treats only "1" as liked.
                            if (tempIsLiked.equals("0")) {
                                isRandomLiked = false;
                                imgRandomLike.setImageDrawable(getResources().getDrawable(R.drawable.heartnot));
                            } else {
                                isRandomLiked = true;
                                imgRandomLike.setImageDrawable(getResources().getDrawable(R.drawable.heart));
                            }

                            txtRandomQuote.setText(poemText);
                            txtRandomName1.setText(poemName);
                            txtRandomAuthor.setText(authorName);
                            // Stops any animation left on the next button.
                            imgRandomNext.clearAnimation();

                        }

                        // After a parsed reply the spinner is hidden and the next button returns,
                        // so another quote can be asked for.
                        randomProgress.setVisibility(View.INVISIBLE);
                        imgRandomNext.setVisibility(View.VISIBLE);

                        // The event is logged for every parsed reply, including the first load
                        // from onCreateView.
                        AMLFunctions.firebaseEvent(getContext(), "Random", "TYPE", "Button Click");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (isAdded()) {
                    // With no reply the next button comes back, so another quote can be asked for.
                    randomProgress.setVisibility(View.INVISIBLE);
                    imgRandomNext.setVisibility(View.VISIBLE);
                }

            }

            @Override
            protected void onPreExecute() {
                // The next button is hidden while a request runs, so the button cannot start a
                // second one until this finishes.
                imgRandomNext.setVisibility(View.INVISIBLE);
                randomProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... arg0) {


                // Runs off the main thread with the task's offset and count and the device ID.
                return dbFunctions.getRandomQuote(this.from, this.count, 2,devID);

            }
        }

        GetDataJSON g = new GetDataJSON(iStart, iHowMany, _type);
        g.execute();

    }

    /**
     * Sends a like or unlike for one list item; execute takes "1" to like and any other value to
     * unlike, and a good reply is the item's new like count.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        MainListItem mainListItem;
        String result;
        String itemType;
        String likeType;

        public FavQuoteTask(MainListItem item, String _itemType) {
            this.mainListItem = item;
            this.itemType = _itemType;
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                // likeType is this task's own, so overlapping tasks each keep their action.
                if (strings[0].equals("1")) {
                    likeType = "1";
                } else {
                    likeType = "0";
                }

                // The reply has newlines removed unless it is the string "error", which is kept as
                // it is for the failure check.
                result= dbFunctions.setLikeFav(devID,likeType,"2",mainListItem.poemID);
                if(!result.equals("error")) {
                    result = result.replace("\n", "");
                }

            } catch (Exception e) {
                // If the call throws, result stays null, and the item is left as it was below.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // A failed request leaves the item as it was, and its row is drawn again from it.
            if (AMLFunctions.isFailedReply(result)) {
                mainAdapter.notifyDataSetChanged();
                return;
            }

            // On success isLiked follows the action that was sent, whatever the heart showed.
            if (likeType.equals("1")) {
                mainListItem.isLiked=true;
            } else {
                mainListItem.isLiked=false;
            }

            // The reply text becomes the count shown; for example a reply of "13\n" is stored as
            // "13".
            mainListItem.likeCount=result;

            // Redrawing rebinds every visible row from its item, so heart and count now come from
            // the updated item.
            mainAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Sends a like or unlike for the header quote; its ID is fixed when the task is created, so a
     * later random reply does not change which quote the request is about.
     */
    private class RandomQuoteLike extends AsyncTask<String, Void, String> {

        String quoteID;
        String result;
        String likeType;

        public RandomQuoteLike(String _id) {
            this.quoteID = _id;
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                if (strings[0].equals("1")) {
                    likeType = "1";
                } else {
                    likeType = "0";
                }


                // Same request as for list items, using the stored quote ID; newlines are removed
                // unless the reply is "error".
                result = dbFunctions.setLikeFav(devID,likeType,"2",quoteID);
                if (!result.equals("error")) {
                    result=result.replace("\n","");
                }

            } catch(Exception e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // The flag follows the action that was sent, as the heart shown does.
            isRandomLiked = likeType.equals("1");

        }

    }

    /**
     * The cast needs the host to be ActivityHome; any other host throws ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        titleChange = (ActivityHome) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clearing first drops items added by the activity or other fragments, leaving only the
        // search menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs each time the view is created, so paging state and every listener are set up again from
     * scratch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


            lastFetched = 0;
            // Paging restarts from the top whenever the view is recreated.
            isLast = false;

            // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this
            // fragment.
            setHasOptionsMenu(true);
            titleChange.setTitle(R.string.app_name);

            mainActivity = getActivity();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;

            // Read before any request below is started, since every task sends it.
            devID = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            // Needs the host to be an AppCompatActivity with a support action bar, or this line
            // throws.
            searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());

            view = inflater.inflate(R.layout.fragment_home, container, false);

            listViewMain = view.findViewById(R.id.homeListView);

            // Header and footer are added as non-selectable; the footer's row is the last one,
            // which the scroll listener watches for.
            footer = inflater.inflate(R.layout.footer_main, null);
            listViewMain.addFooterView(footer, null, false);

            View header = inflater.inflate(R.layout.header_main, null);
            // The header takes position 0, which is why row handlers subtract one to find their
            // adapter item.
            listViewMain.addHeaderView(header, null, false);

            // Linear layout of main view
            lytMain = header.findViewById(R.id.main_linear);
            // Linear layout of images
            lytImages = header.findViewById(R.id.images_linear);

            // Linear layout of random quote
            lytRandom = header.findViewById(R.id.random_linear);
            txtRandomQuote = header.findViewById(R.id.txtRandomQuote);
            txtRandomAuthor = header.findViewById(R.id.txtRandomAuthor);
            txtRandomName1 = header.findViewById(R.id.txtRandomName1);
            imgRandomLike = header.findViewById(R.id.random_like);
            imgRandomShare = header.findViewById(R.id.random_share);
            imgRandomNext = header.findViewById(R.id.img_next_quote);
            randomProgress = header.findViewById(R.id.random_progress);

            // The reply arrives later on the main thread, after the listeners below are in place.
            getRandomQuotes(0, 1, 0);

            // Tapping the random area opens the quote shown now; before the first reply the ID is
            // still empty.
            lytRandom.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AMLFunctions.gotoPoem(FragmentHome.this.getActivity(),randomPoemID);

                }
            });

            // The shared text is built from what the header views show now, not from a stored
            // item.
            imgRandomShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AMLFunctions.firebaseEvent(getContext(), "Share", "POEM_NAME", txtRandomName1.getText().toString());

                    String shareString = txtRandomAuthor.getText() + " - " + txtRandomName1.getText() + "\n" + "\n" + txtRandomQuote.getText() + " https://app.example/share";
                    Intent sIntent = amlFunctions.createShareIntent(shareString);
                    startActivity(Intent.createChooser(sIntent, getResources().getString(R.string.shareVia)));

                }
            });

            imgRandomNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    getRandomQuotes(0, 1, 0);

                }
            });

            // Same animate-then-send scheme as list rows, but the choice reads isRandomLiked,
            // which a random reply or a finished RandomQuoteLike updates.
            imgRandomLike.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    ScaleAnimation anim = new ScaleAnimation(
                            0f, 1f, 0f, 1f,
                            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    anim.setDuration(200);
                    anim.setFillAfter(false);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            // The task takes randomPoemID as it is when the animation ends.
                            RandomQuoteLike task = new RandomQuoteLike(randomPoemID);

                            task.execute("1");
                            imgRandomLike.setImageDrawable(getResources().getDrawable(R.drawable.heart));
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }
                    });


                    ScaleAnimation anim1 = new ScaleAnimation(
                            1f, 0f, 1f, 0f,
                            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    anim1.setDuration(200);
                    anim1.setFillAfter(false);
                    anim1.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            RandomQuoteLike task = new RandomQuoteLike(randomPoemID);

                            task.execute("0");
                            imgRandomLike.setImageDrawable(getResources().getDrawable(R.drawable.heartnot));
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }
                    });


                    // A liked quote shrinks and sends "0"; otherwise the heart grows and sends
                    // "1".
                    if (isRandomLiked) {
                        imgRandomLike.startAnimation(anim1);
                    } else {
                        imgRandomLike.startAnimation(anim);
                    }

                }
            });

            isLast = false;
            // The first page starts at offset 0; lastFetched becomes 10 right after the request is
            // started.
            getDailyQuotes(lastFetched, howMany, true);

            lastFetched=lastFetched+howMany;

            // onScroll does nothing; pages are requested only from onScrollStateChanged.
            listViewMain.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if(scrollState == SCROLL_STATE_IDLE){
                        // Only when scrolling has come to rest and the last visible
                        // position reaches the final row, which is the footer, is another page of
                        // 10 requested.
                        if (listViewMain.getLastVisiblePosition() >= listViewMain.getCount() - 1) {

                            // Example: after the first page lastFetched is 10, so reaching the
                            // footer asks for items from 10 and sets it to 20.
                            if (!isLast) {

                                getDailyQuotes(lastFetched, howMany, false);

                                lastFetched+=howMany;

                            }

                        }
                    }


                }
            });



        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){


        // The SearchView and its listeners are attached each time the search item is selected.
        if(item.getItemId()==R.id.search){
            MenuItemCompat.setActionView(item, searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // The query is handed to the results fragment under the key searchText.
                    FragmentSearchResultType searchResults = new FragmentSearchResultType();

                    Bundle args = new Bundle();
                    args.putString("searchText", query);
                    searchResults.setArguments(args);

                    // The results fragment is added over this one and put on the back stack, so
                    // going back removes it and shows home again.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, searchResults, "search").addToBackStack("search").commit();

                    // Returning false leaves the SearchView to carry on with its own handling of
                    // the submit.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( isAdded() ) {
            // Sets the home title through the shared action bar in Constants on every resume,
            // after onCreateView set the app name as the activity title.
            Constants.actionBar.setTitle(getResources().getString(R.string.title_home));
        }

    }

}
