/*
 * Lists the comments written by the user that AMLFunctions.getFirebaseID() identifies, each row
 * with the poem name, the comment and the author image. onCreateView attaches an empty adapter,
 * wires row taps and calls getComments. Its background request fills the adapter on the main
 * thread and hides the loading panel. A row tap opens the comments screen for that poem, and an
 * image tap opens the poem itself.
 */
package com.valtevik.siirler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.GlideApp;
import com.valtevik.siirler.ListItems.UserCommentListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUserComments extends Fragment {

    View view;
    Context context;
    private CommentsAdapter commentsAdapter;
    ArrayList<UserCommentListItem> arrayOfComments;
    ListView lstComments;

    Bundle bundle;
    String userName;

    DBFunctions dbFunctions = new DBFunctions();
    String myJSON = "";

    RelativeLayout lytLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = this.getContext();

        // An interstitial ad is requested each time the view is created, before the layout is
        // inflated.
        AMLFunctions.showInterstitialAd(getActivity());

        view = inflater.inflate(R.layout.fragment_user_comments, container, false);

        ArrayList<UserCommentListItem> commentsList = new ArrayList<UserCommentListItem>();

        lstComments = view.findViewById(R.id.listView_comments);
        // The adapter starts empty and gets its rows as getComments parses them.
        commentsAdapter = new CommentsAdapter(context, commentsList);
        lytLoading = view.findViewById(R.id.loadingPanel);

        lstComments.setAdapter(commentsAdapter);

        lstComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list has no header, so the click position is the adapter position.
                UserCommentListItem clickedComment = commentsAdapter.getItem(position);

                FragmentComments fragmentComments = new FragmentComments();
                Bundle bundle = new Bundle();
                // FragmentComments receives the poem's ID and name as arguments under these keys.
                bundle.putString("POEM_ID", clickedComment.PoemID);
                bundle.putString("POEM_NAME", clickedComment.Name);
                fragmentComments.setArguments(bundle);

                // add stacks FragmentComments over this one in R.id.container, and the back-stack
                // entry lets Back return here.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, fragmentComments, "comments")
                        .addToBackStack("comment")
                        .commit();

            }
        });

        getComments();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(Constants.username + " " + getResources().getString(R.string.comments));
    }

    public class CommentsAdapter extends ArrayAdapter<UserCommentListItem> {

        public CommentsAdapter(Context context, ArrayList<UserCommentListItem> commentsArrayList) {
            super(context, 0, commentsArrayList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so text, image and listener are set again on every bind.
            final UserCommentListItem userCommentListItem = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_user_comments, parent, false);
            }

            TextView txt_comment = convertView.findViewById(R.id.txt_comment);
            ImageView img_poster = convertView.findViewById(R.id.img_poster);
            TextView txt_name = convertView.findViewById(R.id.txt_name);

            txt_comment.setText(userCommentListItem.Comment);
            txt_name.setText(userCommentListItem.Name);

            // The image URL is the base URL, the author ID and ".jpg", with a placeholder until it
            // loads.
            GlideApp.with(context).load(Constants.AUTHOR_IMAGE_URL + userCommentListItem.AuthorID + ".jpg")
                    .placeholder(R.drawable.nomovie)
                    .into(img_poster);

                // Set on every bind, so a recycled row opens the poem of its current item.
                img_poster.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AMLFunctions.gotoPoem(getActivity(), userCommentListItem.PoemID);
                    }
                });

            return convertView;
        }
    }

    public void getComments(){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {

                // Runs off the main thread; the raw reply is parsed in onPostExecute.
                String uri = dbFunctions.getUserComments(AMLFunctions.getFirebaseID());
                return uri;
            }

            @Override
            protected void onPostExecute(String result){

                myJSON=result;

                try {

                    // An empty result, as a failed request gives, throws JSONException below.
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray jArray = jsonObj.getJSONArray("comments");

                    arrayOfComments = new ArrayList<UserCommentListItem>();

                    for (int i = 0; i < jArray.length(); i++) {

                        String id = jArray.getJSONObject(i).getString("PoemID");
                        String name = jArray.getJSONObject(i).getString("Name");
                        String comment = jArray.getJSONObject(i).getString("Comment");
                        String authorID = jArray.getJSONObject(i).getString("AuthorID");

                        UserCommentListItem newComment = new UserCommentListItem(id, comment, name, authorID);

                        // Each row is appended straight to the adapter, which refreshes the list.
                        commentsAdapter.add(newComment);
                    }

                    lytLoading.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // The loading panel is hidden on a parse failure as well, leaving whatever
                    // rows were added before the error.
                    lytLoading.setVisibility(View.GONE);
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }
}
