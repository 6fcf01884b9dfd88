/*
 * Shows one author's poems in a fast-scrolling list with a letter index, under a header with the
 * author's photo, year, like count and a favorite heart. onCreateView reads the author id and name
 * from the fragment arguments, builds the views and calls getResult. getResult fetches the poems
 * and author details off the main thread, then fills the list and header back on the main thread.
 * The first letters of the poem names, sorted in Turkish order, form mSections, which
 * SearchAdapter uses as the fast-scroll index. Tapping a row opens that poem; tapping the heart
 * runs favAuthorTask, which sends the like or unlike and shows the new count.
 */
package com.valtevik.siirler;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.GlideApp;
import com.valtevik.siirler.Functions.IndexableListView;
import com.valtevik.siirler.Functions.StringMatcher;
import com.valtevik.siirler.ListItems.SearchItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPoemsByAuthor extends Fragment {

    private IndexableListView listResult;
    /**
     * Rows parsed from the latest reply, built fresh on each reply and then copied one by one into
     * the adapter.
     */
    private ArrayList<SearchItem> arrayOfSearchResult;
    private TextView txtYear;
    private TextView txtFavCount;
    private TextView txtAuthorName;
    private ImageView imgMovieFavorite;
    private String authorID;
    private String authorName;
    private String likeType;
    Bundle bundle;
    /**
     * Whether this device has liked the author. It is first set from the reply's IsLiked field and
     * flipped by favAuthorTask after each successful request; the heart icon is drawn from it.
     */
    private boolean isLiked;
    ImageView imgAuthor;
    Context context;
    String myJSON;
    View view;

    /**
     * Start offset for the next request, advanced by howMany after each getResult call: 10 after
     * the first load, 20 after one scroll to the end.
     */
    private int lastFetched = 0;
    private final int howMany = 10; // How many items to load at once?
    /**
     * Set once a reply is parsed. After that the scroll listener requests nothing and any reply
     * still in flight returns at once.
     */
    private boolean isLast;

    SearchAdapter adapter;
    private ArrayList<SearchItem> arrayOfSearchResultEmpty;

    DBFunctions dbFunctions = new DBFunctions();

    /**
     * The device's ANDROID_ID, read in onCreateView and sent with both the poem request and the
     * like request.
     */
    public String devID = "";

    private View footer;
    FragmentActivity activity;

    public void getResult(int start, int offset, final boolean isFirstTry){

        // Runs the author request on a background thread and parses the JSON reply on the main
        // thread, where it may touch the views.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;

            public GetDataJSON(int from, int count){
                this.from = from;
                this.count = count;
            }

            @Override
            protected String doInBackground(String... params) {
                String result = dbFunctions.getPoemsByAuthor(authorID, devID);
                return result;
            }

            @Override
            protected void onPostExecute(String result){
                // The first reply held the whole list, so a later one, from a scroll before it
                // arrived, adds nothing.
                if (isLast)
                    return;

                myJSON = result;
                try {
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray movies = jsonObj.getJSONArray("data");

                    // The reply holds data[0].poem_data, rows with Name and PoemID, and
                    // data[0].author_data, whose first row has Year, IsLiked and LikeCount.
                    JSONArray poems = movies.getJSONObject(0).getJSONArray("poem_data");
                    JSONArray authorDetails = movies.getJSONObject(0).getJSONArray("author_data");

                    String jsonPoemId = "";
                    String jsonPoem = "";
                    String year;
                    String likeCount;

                    arrayOfSearchResult = new ArrayList<SearchItem>();
                    arrayOfSearchResultEmpty = new ArrayList<SearchItem>();

                    // The one reply holds all of the author's poems, so it is the final page.
                    // isLast stops further scroll-triggered loads, and the footer spinner is
                    // hidden.
                    isLast = true;
                    footer.setVisibility(View.GONE);

                    // looping through all poems
                    for(int i = 0; i<poems.length(); i++){
                        jsonPoem = poems.getJSONObject(i).getString("Name");
                        jsonPoemId = poems.getJSONObject(i).getString("PoemID");
                        SearchItem item = new SearchItem(jsonPoem, jsonPoemId,"");
                        arrayOfSearchResult.add(item);

                        // Each upper-cased first letter is stored once, so "Aşk" and "akşam" both
                        // add only "A".
                        if(!listLetters.contains(String.valueOf(jsonPoem.charAt(0)).toUpperCase())){
                            listLetters.add(String.valueOf(jsonPoem.charAt(0)).toUpperCase());
                        }

                    }

                    // Turkish collation places letters such as Ç and Ş right after C and S, not
                    // after Z as plain char order would. For first letters A, Ç, B the result is
                    // A, B, Ç.
                    Collections.sort(listLetters, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            Collator collator = Collator.getInstance(new Locale("tr", "TR"));
                            return collator.compare(o1, o2);
                        }
                    });

                    // mSections is rebuilt from all the letters on every reply.
                    mSections = "";
                    for (String s: listLetters) {
                        mSections += (s);
                    }

                    // The adapter is created on the first load, or on the first reply after it
                    // failed, and starts from an empty list. Later pages are appended to it.
                    if(isFirstTry || adapter == null) {
                        adapter = new SearchAdapter(context, arrayOfSearchResultEmpty);
                        listResult.setAdapter(adapter);
                    }

                    // ArrayAdapter.add appends to the list the adapter was built on and refreshes
                    // the ListView, so rows appear as they are added.
                    for (SearchItem categoryItem : arrayOfSearchResult) {
                        adapter.add(categoryItem);
                    }


                    year = authorDetails.getJSONObject(0).getString("Year");
                    String isLikedT = authorDetails.getJSONObject(0).getString("IsLiked");

                    // Only the exact string "1" counts as liked; any other value, including "0" or
                    // an empty string, shows the empty heart.
                    if(isLikedT.equals("1"))
                        isLiked = true;
                    else
                        isLiked = false;

                    likeCount = authorDetails.getJSONObject(0).getString("LikeCount");

                    txtYear.setText(year);
                    txtFavCount.setText(likeCount);

                    if(!isLiked)
                        imgMovieFavorite.setImageResource(R.drawable.favoritenot);
                    else
                        imgMovieFavorite.setImageResource(R.drawable.favorite);

                    // The loading panel is hidden on success and also in the catch below, so a bad
                    // reply does not leave the spinner showing.
                    view.findViewById(R.id.loadingPanelMoviesByCategory).setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    view.findViewById(R.id.loadingPanelMoviesByCategory).setVisibility(View.GONE);
                }

            }
        }
        // start and offset are stored in the task, and the request itself is sent with the author
        // id and device id.
        GetDataJSON g = new GetDataJSON(start, offset);
        g.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * One character per index section, in Turkish order. For poems "Aşk", "bahar" and "Çiçek" it
     * is "ABÇ", and section 2 is "Ç".
     */
    private String mSections = "";
    /**
     * Distinct first letters gathered from replies, kept across replies so that mSections always
     * covers every letter seen.
     */
    ArrayList<String> listLetters = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_poems_by_author, container, false);

        context = getContext();
        AMLFunctions.showInterstitialAd(context);

        activity = getActivity();

        // The ANDROID_ID goes into each request as devID, so likes are tracked per device.
        devID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // AUTHOR_ID and AUTHOR_NAME default to empty strings when missing. With no arguments at
        // all, both fields stay null.
        bundle = this.getArguments();
        if (bundle != null) {
            authorID = bundle.getString("AUTHOR_ID", "");
            authorName = bundle.getString("AUTHOR_NAME", "");
        }

        listResult = view.findViewById(R.id.moviesListView);

        // The footer is not selectable, so taps on it never reach the item click listener. It is
        // added here, before getResult sets the adapter, which older ListView versions require.
        footer = getLayoutInflater().inflate(R.layout.footer_main, null);
        listResult.addFooterView(footer, null, false);

        imgAuthor = view.findViewById(R.id.img_author);
        txtYear = view.findViewById(R.id.txtAuthorYear);
        txtFavCount = view.findViewById(R.id.txtMovieFavCount);
        txtAuthorName= view.findViewById(R.id.txtAuthorName);

        imgMovieFavorite = view.findViewById(R.id.imgMovieFavorite);

        txtAuthorName.setText(authorName);

        imgMovieFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFavAuthor();
            }
        });

        // The author photo URL is the image base URL plus the author id plus ".jpg". The
        // placeholder shows until the photo loads, and stays if it fails to load.
        GlideApp.with(context)
                .load(Constants.AUTHOR_IMAGE_URL + authorID + ".jpg")
                .placeholder(R.drawable.author)
                .into(imgAuthor);


        AMLFunctions.firebasePage(getContext(), getActivity(), "Author~" + authorName);

        // The first load passes isFirstTry as true, so its reply creates the adapter.
        getResult(lastFetched, howMany, true);
        lastFetched += howMany;

        listResult.setFastScrollEnabled(true);

        listResult.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Once the list rests with the footer or last row
            // visible, the next page is fetched unless the last page has arrived.
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                // Determines the scroll stop
                // only when the scroll stop we will fetch the data from server.
                if (state == SCROLL_STATE_IDLE)
                    if (listResult.getLastVisiblePosition() >= listResult.getCount() - 1){
                        if (!isLast){
                            getResult(lastFetched, howMany, false);
                            lastFetched += howMany;
                        }
                    }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }

        });

        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // There is no header view, so the list position matches the adapter position. The
                // footer, which sits after the last row, cannot be clicked.
                SearchItem dataModel = adapter.getItem(position);
                String poemID = dataModel.poemID;

                AMLFunctions.gotoPoem(activity, poemID);
            }
        });

        return view;
    }

    public class SearchAdapter extends ArrayAdapter<SearchItem> implements SectionIndexer {

        public SearchAdapter(Context context, ArrayList<SearchItem> users) {
            super(context, 0, users);
        }

        @Override
        public int getPositionForSection(int section) {

            // It starts at the requested section and walks back to earlier ones until a row
            // matches. With "ABÇ" and no row matched to Ç, section 2 falls back to B's first row.
            // Section 0 looks only for rows whose first character StringMatcher.match pairs with a
            // digit 0 to 9. When nothing matches at any step, the result is row 0.
            for (int i=section; i >= 0; i--) {
                for (int j=0; j<getCount(); j++) {
                    if (i == 0) {
                        // For numeric section
                        for (int k=0; k<=9; k++) {
                            if (StringMatcher.match(String.valueOf(getItem(j).name.charAt(0)), String.valueOf(k)))
                                return j;
                        }
                    } else {
                        if (StringMatcher.match(String.valueOf(getItem(j).name.charAt(0)), String.valueOf(mSections.charAt(i)))) {
                            return j;
                        }
                    }
                }
            }
            return 0;
        }

        /**
         * The section of the row's first letter, so the fast-scroll overlay follows the current
         * position.
         */
        @Override
        public int getSectionForPosition(int position) {
            return mSections.indexOf(String.valueOf(getItem(position).name.charAt(0)).toUpperCase());
        }

        @Override
        public Object[] getSections() {
            // Each character of mSections becomes one section label shown by the fast-scroll
            // overlay.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            SearchItem searchItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A recycled row view is reused as it is; only its text is replaced below.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_poems_by_author, parent, false);
            }
            // Lookup view for data population
            TextView txtSearchName = convertView.findViewById(R.id.txtCatMovieName1);

            // Populate the data into the template view using the data object
            txtSearchName.setText(searchItem.name);

            // Return the completed view to render on screen
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar is a shared static in Constants, so each time this fragment resumes it
        // sets the poet title again.
        Constants.actionBar.setTitle(getResources().getString(R.string.poet));
    }

    /**
     * Changes the icon optimistically, before the background request decides the new state.
     * isLiked itself flips only inside the task, and only on a non-error reply; a failed request
     * puts the icon back.
     */
    public void performFavAuthor() {
        favAuthorTask task = new favAuthorTask(txtFavCount);
        task.execute();

        Drawable image;
        // The icon is picked from the state before the toggle: when not yet liked it shows the
        // filled heart at once.
        if(!isLiked)
            image = getResources().getDrawable(R.drawable.favorite);
        else
            image = getResources().getDrawable(R.drawable.favoritenot);

        imgMovieFavorite.setImageDrawable(image);
    }

    private class favAuthorTask extends AsyncTask<String, Void, String> {

        TextView txtFav;
        String result;

        public favAuthorTask(TextView txtFav) {
            this.txtFav = txtFav;
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                // likeType "2" is sent when the author is already liked and "1" when not, so each
                // request asks for the opposite of the current state.
                if (isLiked) {
                    likeType = "2";
                } else {
                    likeType = "1";
                }

                result = dbFunctions.setLikeFav(devID, likeType, "1", authorID);

                // On success the reply is the new like count, with newlines removed for display.
                // An empty or "error" reply leaves isLiked unchanged and the count as it was.
                if (!AMLFunctions.isFailedReply(result)) {
                    isLiked = !isLiked;
                    result = result.replace("\n", "");
                } else {
                    result = null;
                }


            }catch (Exception e){
                // Log.e throws if the exception message is null. The result then stays null.
                Log.e("Error",e.getMessage());
                e.printStackTrace();
            }

            return result;
        }
        @Override
        protected void onPostExecute(String textView) {
            // A null result means the request failed and isLiked was not flipped, so the icon set
            // by performFavAuthor is put back to match it, and the count is left as it was.
            if (textView == null) {
                imgMovieFavorite.setImageResource(isLiked ? R.drawable.favorite : R.drawable.favoritenot);
                return;
            }
            txtFav.setText(textView);
        }
    }
}
