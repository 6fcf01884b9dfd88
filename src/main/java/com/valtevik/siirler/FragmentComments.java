/*
 * Shows a poem's comments in a paged list, lets a signed-in user add one, and shows a delete
 * button only on rows whose firebase ID or device ID matches the current user's. onCreateView
 * reads the poem ID from the arguments, builds the adapter with a footer row and requests the
 * first page. It then asks for the next page whenever scrolling stops at the end of the list;
 * lastFetched holds the server offset of the next page and isLast stops further requests. Each
 * server call runs in its own AsyncTask whose onPostExecute updates the shared adapter on the UI
 * thread. Adding and deleting shift lastFetched by one, so later pages neither skip nor repeat
 * rows.
 */
package com.valtevik.siirler;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.GlideApp;
import com.valtevik.siirler.ListItems.CommentListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentComments extends Fragment {
    View view;
    ListView lstMovieComments;
    CommentsAdapter commentsAdapter;
    private ArrayList<CommentListItem> arrayOfComments;
    /**
     * Text of the comment being posted, set from the dialog before setComment runs; setComment
     * reads both fields from its background thread instead of taking arguments.
     */
    String comment, author;
    Context context;
    Bundle bundle;
    /**
     * poemID comes from the fragment arguments and devID is the device's ANDROID_ID; myJSON holds
     * the latest raw server reply of whichever request answered last.
     */
    String poemID, devID, myJSON;

    /**
     * Server offset of the next page to request. It is advanced by howMany as soon as a request is
     * sent, not when it answers, so a second scroll stop does not ask for the same page again.
     */
    private int lastFetched;
    /**
     * Page size; a page shorter than this marks the end of the comments.
     */
    private final int howMany = 10;
    private View footer;
    /**
     * Set once a page returns fewer rows than requested; the scroll listener then sends no more
     * requests.
     */
    private boolean isLast;
    /**
     * List position of the row whose delete button was pressed last. deleteComment takes that
     * row's comment when the delete is confirmed.
     */
    int clkPosition = 0;

    DBFunctions dbFunctions = new DBFunctions();

    public FragmentComments() {
        author = "";
    }

    /**
     * Deletes the comment at clkPosition on the server in the background and, on a reply
     * containing "ok", drops it from the adapter. It is called only from the delete confirmation
     * dialog, after clkPosition was set by that row's button.
     */
    public void deleteComment() {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            // The comment confirmed for deletion, so rows added or removed meanwhile don't move it.
            final CommentListItem item = commentsAdapter.getItem(clkPosition);

            @Override
            protected String doInBackground(String... params) {

                // Runs off the UI thread; the server call returns its raw reply as text.
                String result = dbFunctions.deleteComment(item.ID);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;

                // Any reply containing "ok" counts as success; otherwise the list is left
                // unchanged and no message is shown.
                if (myJSON.contains("ok")) {
                    commentsAdapter.remove(item);
                    commentsAdapter.notifyDataSetChanged();
                    // One row fewer on the server, so the next page starts one earlier.
                    lastFetched--;
                    Toast.makeText(context, "Yorum silindi", Toast.LENGTH_LONG).show();
                }

            }
        }

        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    /**
     * Requests _howMany comments starting at offset _from and appends them to the adapter when the
     * reply arrives. _first marks the initial page, after which the footer is hidden if the whole
     * list already fits on screen.
     */
    public void getComments(int _from, int _howMany, boolean _first) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            /**
             * Copies of the arguments for use in the background; this howMany shadows the
             * fragment's page size field.
             */
            int from = 0;
            int howMany = 0;

            public GetDataJSON(int _from, int _howMany) {
                from = _from;
                howMany = _howMany;
            }

            @Override
            protected String doInBackground(String... params) {

                String result = dbFunctions.getComments(poemID, from, howMany);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;

                try {
                    JSONObject jsonObject = new JSONObject(myJSON);
                    JSONArray jsonArray = jsonObject.getJSONArray("comments");

                    arrayOfComments = new ArrayList<>();
                    // A short page means the server has no more rows: asking for 10 and getting 7
                    // sets isLast and hides the footer. If the final page holds exactly howMany
                    // rows, one more request is made, returns an empty page and ends paging then.
                    if (jsonArray.length() != howMany) {
                        isLast = true;
                        footer.setVisibility(View.GONE);
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        String ID = jsonArray.getJSONObject(i).getString("ID");
                        String dateTime = jsonArray.getJSONObject(i).getString("DateTime");
                        String poemID = jsonArray.getJSONObject(i).getString("PoemID");
                        String devID = jsonArray.getJSONObject(i).getString("DeviceID");
                        String comment = jsonArray.getJSONObject(i).getString("Comment");
                        String name = jsonArray.getJSONObject(i).getString("Username");
                        // Both name and author take the Username field; getView shows only author.
                        String author = jsonArray.getJSONObject(i).getString("Username");
                        String imageURL = jsonArray.getJSONObject(i).getString("Image");
                        String firebaseID = jsonArray.getJSONObject(i).getString("FirebaseID");

                        // ArrayAdapter.add appends the row and notifies the list view itself.
                        commentsAdapter.add(new CommentListItem(ID, dateTime, comment, name, devID, poemID, author, imageURL, firebaseID));

                    }

                    // If the first page leaves no row below the screen, scrolling cannot reach a
                    // new end, so the footer is hidden here instead of waiting for the scroll
                    // listener.
                    if (_first && lstMovieComments.getLastVisiblePosition() >= lstMovieComments.getCount() - 1) {
                        footer.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    // A malformed reply is only logged; rows added before the bad entry stay in
                    // the list.
                    e.printStackTrace();
                }

            }
        }

        GetDataJSON g = new GetDataJSON(_from, _howMany);
        g.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_comments, container, false);

        // Without arguments poemID stays null and the action bar title is left as it was.
        bundle = getArguments();
        if (bundle != null) {
            poemID = bundle.getString("POEM_ID", "");
            String title = bundle.getString("POEM_NAME", "");
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.comments) + " - " + title);
        }

        // Get the context
        context = getContext();

        // Find ListView to populate
        lstMovieComments = view.findViewById(R.id.lstMovieComments);

        // Construct the data source
        ArrayList<CommentListItem> arrayOfNews = new ArrayList<>();

        // Create the adapter to convert the array to views
        commentsAdapter = new CommentsAdapter(context, arrayOfNews);

        // Attach the adapter to a ListView
        lstMovieComments.setAdapter(commentsAdapter);

        LayoutInflater inflater1 = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The footer is a non-selectable extra row after the comments and is counted by getCount,
        // so the end-of-list checks fire when the footer comes into view.
        footer = inflater1.inflate(R.layout.footer_main, null);
        lstMovieComments.addFooterView(footer, null, false);

        //Get unique device ID
        devID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        //Yeni Yorum Ekle
        ImageView imgNewComment = view.findViewById(R.id.imgNewComment);
        imgNewComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty firebase ID means no user is signed in, so a message is shown and the
                // dialog is not opened.
                String fbid = AMLFunctions.getFirebaseID();
                if(fbid.equals(""))
                    Toast.makeText(context, getResources().getString(R.string.sign_to_comment), Toast.LENGTH_SHORT).show();
                else
                    showDialog();
            }
        });

        isLast = false;
        // The first page starts at lastFetched, which is 0 for a new fragment, and the offset
        // moves past that page at once.
        getComments(lastFetched, howMany, true); //Set First
        lastFetched += howMany;

        lstMovieComments.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only checks when scrolling comes to rest, so one fling sends at most one
                // request.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // True when the last row, the footer, is on screen.
                    if (lstMovieComments.getLastVisiblePosition() >= lstMovieComments.getCount() - 1) {

                        if (!isLast) {
                            getComments(lastFetched, howMany, false);

                            lastFetched += howMany;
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
     * Posts the comment and author fields for this poem and device. Unless the reply contains
     * "error", the reply with newlines removed is taken as the new comment's ID. The row is then
     * built locally with the current time and the signed-in user's name and image rather than
     * reloaded from the server.
     */
    public void setComment() {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                String result = dbFunctions.setComment(devID, poemID, comment, author);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;

                if (!myJSON.contains("error")) {
                    myJSON = myJSON.replace("\n", "");
                    String commentID = myJSON;

                    String currentDateTimeString = "";
                    Calendar c = Calendar.getInstance();
                    // Uses the device's time zone and default locale, so the shown time can differ
                    // from the server's stored DateTime.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    currentDateTimeString = df.format(c.getTime());

                    // Inserted at position 0, above any loaded rows. The offset in lastFetched
                    // moves by one, as the server's rows did.
                    commentsAdapter.insert(new CommentListItem(commentID, currentDateTimeString, comment, Constants.username, devID, poemID,
                            Constants.username, Constants.profileImageURL, AMLFunctions.getFirebaseID()), 0);
                    commentsAdapter.notifyDataSetChanged();
                    lastFetched++;

                }
            }
        }

        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    /**
     * Builds the add-comment dialog in code: a label and a text field in a vertical layout, with
     * margins set in raw pixels. The button wired to setComment first copies the trimmed input
     * into the comment and author fields, because setComment reads those fields.
     */
    protected void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams textLayoutP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutP.setMargins(30, 20, 30, 0);

        final EditText authorInput = new EditText(context);
        final EditText commentInput = new EditText(context);

        TextView txt = new TextView(context);
        txt.setText(getResources().getString(R.string.comment));

        layout.addView(txt, textLayoutP);
        layout.addView(commentInput, textLayoutP);

        builder.setView(layout);

        builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.add_comment), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed so that surrounding spaces and newlines are not posted.
                author = authorInput.getText().toString().trim();
                comment = commentInput.getText().toString().trim();
                setComment();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Binds CommentListItem rows to list_item_comment views and decides, for each row, whether its
     * delete button shows.
     */
    public class CommentsAdapter extends ArrayAdapter<CommentListItem> {

        public CommentsAdapter(Context context, ArrayList<CommentListItem> comments) {
            super(context, 0, comments);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CommentListItem comment = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Rows are recycled, so every view below is set again on each call, including the
                // delete button's listener and visibility.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_comment, parent, false);
            }
            // Lookup view for data population
            TextView txtComment = convertView.findViewById(R.id.txtComment);
            TextView txtAuthor = convertView.findViewById(R.id.txtAuthor);
            TextView txtDateTime = convertView.findViewById(R.id.txtDateTime);
            ImageButton btnDelete = convertView.findViewById(R.id.btnDelete);
            ImageView imgProfImage = convertView.findViewById(R.id.img_comment_author);

            // A missing image may arrive as the text "null"; both that and an empty string load
            // the default user drawable.
            if(comment.imageURL.equals("") || comment.imageURL.equals("null"))
                GlideApp.with(getContext()).load(R.drawable.user).into(imgProfImage);
            else
                GlideApp.with(getContext()).load(comment.imageURL).into(imgProfImage);

            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ListView listView = lstMovieComments;

                    // The row view is taken as the button's grandparent, matching the nesting in
                    // list_item_comment; getPositionForView needs the row itself to give its list
                    // position.
                    View parentRow = (View) v.getParent().getParent();

                    // Stored on the fragment rather than passed on, so deleteComment reads it only
                    // when the user confirms.
                    clkPosition = listView.getPositionForView(parentRow);

                    new AlertDialog.Builder(CommentsAdapter.this.getContext())
                        .setMessage(getResources().getString(R.string.delete_comment))
                        .setNegativeButton(getResources().getString(R.string.answer_no_delete), null)
                        .setPositiveButton(getResources().getString(R.string.answer_yes_delete), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteComment();
                            }
                        }).show();
                }
            });
            // Populate the data into the template view using the data object
            txtComment.setText(comment.comment);

            // Missing names arrive as "null" or empty and show the noname string instead.
            if (comment.author.equals("null") | comment.author.equals(""))
                txtAuthor.setText(getResources().getString(R.string.noname));
            else
                txtAuthor.setText(comment.author);

            txtDateTime.setText(comment.dateTime);

            // A comment with firebase ID "null" can be deleted only from the device that posted it
            // and only while no user is signed in; any other comment only by the user signed in
            // with that firebase ID. For example, firebaseID "null", devID equal to this device's,
            // and no sign-in shows the button.
            if (comment.firebaseID.equals("null")) {
                if (AMLFunctions.getFirebaseID().equals("") && comment.devID.equals(devID))
                    btnDelete.setVisibility(View.VISIBLE);
                else
                    btnDelete.setVisibility(View.GONE);
            } else if (comment.firebaseID.equals(AMLFunctions.getFirebaseID())) {
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                btnDelete.setVisibility(View.GONE);
            }
            // Return the completed view to render on screen
            return convertView;
        }
    }

}
