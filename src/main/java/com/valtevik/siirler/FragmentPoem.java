/*
 * Shows one poem fetched from a backend by ID: a list header with title, author, author image,
 * like count and comment count, and a single list row with the poem text, highlighted against an
 * optional search text. The user can like or unlike the poem, open its comments, share its text,
 * and record, play, share or delete audio readings kept in the app's private files folder.
 * onCreateView reads the arguments, wires the header, sets path and devID, builds the records
 * dialog, then starts the poem and comment-count loads. The like task, the dialog and the recorder
 * and player all share poemID, isLiked, path, mPlayer and mRecorder. Recording checks the
 * microphone permission first, and an in-app review prompt may follow.
 */
package com.valtevik.siirler;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.GlideApp;
import com.valtevik.siirler.ListItems.QuoteItem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPoem extends Fragment{

    /**
     * Holds the header view and the poem row, so position 0 is the header and position 1 is the
     * poem text.
     */
    private ListView listViewQuotes;
    private QuoteAdapter quoteAdapter;
    private RecordsAdapter recordsAdapter;
    /**
     * Created only when Constants.isShowReview is set and then used to request and launch the
     * in-app review flow.
     */
    ReviewManager reviewManager;

    private View view;
    private Context context;
    private ImageView imageViewBookFavoriteIcon;
    private ImageView imgComments;
    private ImageView imgShare;
    private ImageView imgRecord;
    private ImageView imgStartRecording;
    private ImageView imgStopRecording;
    private ImageView imgRecording;
    private ImageView imgPlay;
    private TextView txtViewBookFavoriteCount;
    private TextView txtCommentCount;
    private TextView txtPoemName;
    private TextView txtAuthorName;
    private ImageView imageViewBookPoster;
    /**
     * The fragment arguments; POEM_ID and SEARCH_TEXT are read from it, each defaulting to an
     * empty string.
     */
    private Bundle bundle;
    private Dialog recordsDialog;
    private ListView lstRecords;
    private LinearLayout layoutPlayer;
    private TextView txtCurrentTime;
    private TextView txtDurationTime;
    private TextView txtPlayingName;
    private SeekBar seekBar;
    private RelativeLayout lytRecording;
    /**
     * Non-null only between startRecording and stopRecording or onStop, which release it and set
     * it back to null.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Non-null only while a record is loaded for playback; updateSongTime keeps polling only while
     * this is set.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Static, so every instance of this fragment shares it; onCreateView sets it to the absolute
     * files folder before any record is listed, played or saved.
     */
    private static String path;
    /**
     * Comes from the arguments first and is then replaced by the PoemID in the server reply;
     * record files for this poem are found by it.
     */
    private String poemID;
    private String authorID;
    private String searchText;
    /**
     * The device's ANDROID_ID, sent with the poem request and with each like or unlike.
     */
    private String devID;
    private String poemName;
    private String authorName;
    private String likeCount;
    /**
     * Stays null until the poem data arrives, and performFavBook ignores clicks until then.
     */
    private Boolean isLiked;
    private boolean mStartRecording = true;
    /**
     * Name of the last record started; deleteRecord compares against it to hide the player when
     * that file goes away.
     */
    private String playingRecord = "";
    /**
     * Set from a self-permission check in onCreateView and updated by onRequestPermissionsResult;
     * the start-recording button reads it.
     */
    private boolean permissionToRecordAccepted = false;
    private String [] permissions = {Manifest.permission.RECORD_AUDIO};
    private DBFunctions dbFunctions = new DBFunctions();
    private AMLFunctions amlFunctions = new AMLFunctions();
    /**
     * Set on the background thread of favBookTask: "2" when the poem was liked, "1" when it was
     * not.
     */
    private String likeType = "0";
    /**
     * Shared by getPoemData and getCommentCount; each overwrites it with its own reply.
     */
    private String myJSON = "";
    private int currentTime = 0;
    private int durationTime = 0;
    /**
     * Posts updateSongTime on the thread that created the fragment, so the UI updates inside it
     * run there.
     */
    private Handler myHandler = new Handler();
    /**
     * Request code matched in onRequestPermissionsResult to pick out the microphone request.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    public FragmentPoem(){}

    /**
     * Polls the player every 100 ms to move the time label and seek bar and to swap the play or
     * pause icon. Positions are in milliseconds, so a record at 65000 ms shows
     * timeFormatter(65000). Once stopPlaying sets mPlayer to null the next run does not post
     * again, which ends the loop.
     */
    private Runnable updateSongTime = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                currentTime = mPlayer.getCurrentPosition();
                txtCurrentTime.setText(AMLFunctions.timeFormatter(currentTime));
                seekBar.setProgress(currentTime);
                boolean isPlaying = mPlayer.isPlaying();
                if (!isPlaying) {
                    imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.play));
                }else{
                    imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.pause));

                }
                myHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Builds the records dialog once, in onCreateView, and keeps its views in fields that the
     * adapter, the player and showRecordDialog use later. The dialog must exist before
     * showRecordDialog or startRecording touch it.
     */
    private void createRecordDialog() {
        recordsDialog = new Dialog(getContext());
        recordsDialog.setContentView(R.layout.dialog_record);
        recordsDialog.setCanceledOnTouchOutside(true);
        // Closing the dialog in any way stops and releases the player, so audio never outlives the
        // list it was started from.
        recordsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopPlaying();
            }
        });

        lstRecords = recordsDialog.findViewById(R.id.lstRecords);
        layoutPlayer = recordsDialog.findViewById(R.id.layout_player);
        // The player bar stays hidden until a record row is tapped.
        layoutPlayer.setVisibility(View.GONE);
        ArrayList<String> arrayList = new ArrayList<>();

        recordsAdapter = new RecordsAdapter(getContext(), arrayList);
        lstRecords.setAdapter(recordsAdapter);
        imgPlay = recordsDialog.findViewById(R.id.imgPlay);
        // Only pauses or resumes; the icon follows on the next updateSongTime poll.
        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null){
                    if (mPlayer.isPlaying()){
                        mPlayer.pause();
                    }else{
                        mPlayer.start();
                    }
                }
            }
        });
        txtCurrentTime = recordsDialog.findViewById(R.id.txtCurrentTime);
        txtDurationTime = recordsDialog.findViewById(R.id.txtFinishTime);
        txtPlayingName = recordsDialog.findViewById(R.id.txt_playing_poem);
        imgStartRecording = recordsDialog.findViewById(R.id.imgStartRecording);
        // Records right away when permission is held; otherwise it closes the dialog and asks, and
        // onRequestPermissionsResult starts recording once access is granted.
        imgStartRecording.setOnClickListener(new View.OnClickListener(){
            public void onClick (View view){
                if (permissionToRecordAccepted){
                    startRecording();
                }else{
                    recordsDialog.dismiss();
                    requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                }
            }
        });

        seekBar = recordsDialog.findViewById(R.id.seekBar);
        // The bar's max is the record duration in milliseconds, so the progress value can go
        // straight to seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Seeks only when the thumb is released, not on each progress change, and resumes play
            // if the player was paused.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null){
                    int currentSongPosition = seekBar.getProgress();
                    mPlayer.seekTo(currentSongPosition);
                    if (!mPlayer.isPlaying()) {
                        mPlayer.start();
                    }
                }        }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }
        });
    }

    /**
     * Deletes a record by name from the files folder and returns whether the file was removed. On
     * success it also stops and hides the player if that record was the one last played, drops the
     * row from the list and shows a toast. On failure the list and the player stay as they were.
     */
    private boolean deleteRecord(String record){
        File f = getActivity().getFilesDir();
        File file = new File(f, record);
        boolean deleted = file.delete();
        if (deleted) {
            if (playingRecord.equals(record)){
                stopPlaying();
                layoutPlayer.setVisibility(View.GONE);
            }
            recordsAdapter.remove(record);
            recordsAdapter.notifyDataSetChanged();
            Toast.makeText(context,getString(R.string.record_deleted),Toast.LENGTH_SHORT).show();
        }
        return deleted;
    }

    /**
     * Shares a private record through a FileProvider content Uri, since other apps can't read the
     * files folder directly. The authority string must match a FileProvider declared under that
     * name.
     */
    private void shareRecord(String fileName){
        File f = new File(getActivity().getFilesDir(), fileName);
        Uri uri = FileProvider.getUriForFile(
                context,
                "com.valtevik.siirler",
                f);
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the stream Uri; the chooser
        // offers every app that accepts audio.
        startActivity(ShareCompat.IntentBuilder.from(getActivity())
                .setType("audio/*")
                .setSubject("subject")
                .setStream(uri)

                .setChooserTitle("title")
                .createChooserIntent()
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));    }

    /**
     * Reached when the native review flow can't be requested: logs a "ReviewNative" event with the
     * chosen ID, then asks the user, and "yes" opens the app's store page.
     */
    private void showRateAppFallbackDialog(String id, String value) {
        AMLFunctions.firebaseEvent(getContext(), "ReviewNative", id, value);
        new AlertDialog.Builder(context)

                .setMessage(R.string.review_question)
                .setPositiveButton(R.string.review_yes, (dialog, which) -> {
                    AMLFunctions.gotoPlayStorePage(context);
                })
                .setNegativeButton(R.string.review_no, (dialog, which) -> {
                })
                .setOnDismissListener(dialog -> {
                })
                .show();
    }

    /**
     * Lists this poem's records afresh each time it opens. A file counts when its name contains
     * "mp3" and the part before the first bar equals poemID. For poemID "7", a name such as
     * "7|Name|<date> 14_03_09.mp3" is kept and "8|..." is skipped.
     */
    private void showRecordDialog(){

        File folder = new File(path);
        File[] listOfFiles = folder.listFiles();
        recordsAdapter.clear();
        // Hides the player bar, since the rebuilt list may no longer hold the record that was
        // playing.
        layoutPlayer.setVisibility(View.GONE);

        for (int i = 0; i < listOfFiles.length; i++) {
            // The split uses a character class because a bare "|" is regex alternation and would
            // split between every character.
            String[] data = listOfFiles[i].getName().split("[|]");
            if (listOfFiles[i].getName().contains("mp3") && data[0].equals(poemID)) {
                String file = listOfFiles[i].getName();
                recordsAdapter.add(file);
            }
        }
        recordsAdapter.notifyDataSetChanged();
        lstRecords.setAdapter(recordsAdapter);
        recordsDialog.show();
        // Sizes the dialog to full width and three quarters of the height; with HEIGHT 1600 that
        // is 1200.
        recordsDialog.getWindow().setLayout(Constants.WIDTH, (Constants.HEIGHT * 3)/4);
    }

    /**
     * Fetches the comment count off the main thread and shows it in the header with newlines
     * removed.
     */
    public void getCommentCount() {

        class GetDataJSON extends AsyncTask<String, Void, String> {
            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... uids) {
                String result = dbFunctions.getCommentCount(poemID);
                return result;
            }

            @Override
            protected void onPostExecute(String strJson) {
                myJSON = strJson;
                txtCommentCount.setText(myJSON.replace("\n",""));
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    /**
     * Loads the poem for poemID and devID in the background, then fills the header and the single
     * text row on the main thread.
     */
    public void getPoemData() {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... uids) {
                return dbFunctions.getPoemData(poemID, devID);
            }

            @Override
            protected void onPostExecute(String strJson) {
                myJSON = strJson;

                if (!myJSON.equals(null)) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        // Every field below comes from the "poem_data" object; a missing key
                        // throws JSONException, which is only logged and leaves the loading panel
                        // showing.
                        JSONObject poemData = jsonObj.getJSONObject("poem_data");
                        ArrayList<QuoteItem> arrayList = new ArrayList<>();
                        // A new adapter is made on each load, so the list holds exactly one poem
                        // row under the header.
                        quoteAdapter = new QuoteAdapter(context, arrayList);
                        listViewQuotes.setAdapter(quoteAdapter);
                        poemID = poemData.getString("PoemID");
                        poemName = poemData.getString("PoemName");
                        authorName = poemData.getString("AuthorName");
                        authorID = poemData.getString("AuthorID");
                        likeCount = poemData.getString("LikeCount");
                        String strLike = poemData.getString("IsLiked");
                        // The server gives the like state as a string; only "1" counts as liked.
                        if (strLike.equals("1")) {
                            isLiked = true;
                        }else{
                            isLiked = false;
                        }
                        QuoteItem quoteItem = new QuoteItem(poemID, poemData.getString("Text"), likeCount,isLiked);
                        quoteAdapter.add(quoteItem);
                        AMLFunctions.firebasePage(getContext(), getActivity(), "Poem~" + poemName );
                        view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        txtPoemName.setText(poemName);
                        txtAuthorName.setText(authorName);
                        txtViewBookFavoriteCount.setText(likeCount);
                        // Loads the author picture from the base URL plus authorID plus ".jpg";
                        // authorID "42" gives the base followed by "42.jpg", and the placeholder
                        // shows until it arrives or when it fails.
                        GlideApp.with(context).load(Constants.AUTHOR_IMAGE_URL  + authorID + ".jpg")
                                .placeholder(R.drawable.author)
                                .into(imageViewBookPoster);
                        // getResources needs the fragment to be attached, and the reply may arrive
                        // after it has left its activity.
                        if (isAdded()) {
                            if (isLiked) {
                                imageViewBookFavoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart));
                            } else {
                                imageViewBookFavoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.heartnot));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Everything the screen needs is set up here: the arguments, the header, click handlers, path,
     * devID and the records dialog, and then the two network loads are started.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        view = inflater.inflate(R.layout.fragment_poem, container, false);
        bundle = getArguments();
        if(bundle != null) {
            poemID = bundle.getString("POEM_ID","");
            searchText = bundle.getString("SEARCH_TEXT","");

        }

        // The header is inflated without a parent and added to the list, so it scrolls with the
        // poem text.
        View headerView = inflater.inflate(R.layout.header_poem, null);
        imageViewBookFavoriteIcon = headerView.findViewById(R.id.imgMovieFavorite);
        imgComments = headerView.findViewById(R.id.imgMovieComments);
        imgShare = headerView.findViewById(R.id.imgMovieShare);
        imgRecord = headerView.findViewById(R.id.imgRecord);
        txtViewBookFavoriteCount = headerView.findViewById(R.id.txtMovieFavCount);
        txtCommentCount = headerView.findViewById(R.id.txtCommentCount);
        txtPoemName = headerView.findViewById(R.id.txtPoemName);
        txtAuthorName = headerView.findViewById(R.id.txtAuthorName);
        imageViewBookPoster = headerView.findViewById(R.id.imgMoviePoster);
        listViewQuotes = view.findViewById(R.id.lstMovieQuotes);
        listViewQuotes.addHeaderView(headerView);
        lytRecording = headerView.findViewById(R.id.lytRecording);
        imgRecording = headerView.findViewById(R.id.imgRecording);
        imgStopRecording = headerView.findViewById(R.id.imgStopRecording);

        txtAuthorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AMLFunctions.gotoAuthor(getActivity(), authorID, authorName);
            }
        });

        listViewQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                if(listViewQuotes.getFirstVisiblePosition() == 0) {
                View firstChild = listViewQuotes.getChildAt(0);
                int topY = 0;
                if(firstChild != null) {
                topY = firstChild.getTop();
                }
                }
            }    });

        // An interstitial is shown each time the screen opens unless the purchase flag is set.
        if (!Constants.isPurchased) {
            AMLFunctions.showInterstitialAd(context);
        }

        listViewQuotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                quoteAdapter.notifyDataSetChanged();

            }
        });

        // The heart and the count share one handler, so either toggles the like.
        imageViewBookFavoriteIcon.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                performFavBook();
            }

        });
        txtViewBookFavoriteCount.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                performFavBook();
            }

        });

        imageViewBookPoster.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                AMLFunctions.gotoAuthor(getActivity(), authorID, authorName);
            }

        });

        // Opens comments on top of this fragment and adds it to the back stack, so Back returns
        // here with its state kept.
        imgComments.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                FragmentComments fragCmt = new FragmentComments();
                Bundle args = new Bundle();
                args.putString("POEM_ID", poemID);
                args.putString("POEM_NAME", poemName);
                fragCmt.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragCmt, "comments").addToBackStack("comments").commit();
            }

        });

        imgShare.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                // Position 1 is the poem row because the header fills position 0.
                QuoteItem quote = (QuoteItem) listViewQuotes.getItemAtPosition(1);
                // Until the poem has loaded there is no text to share.
                if (quote == null)
                    return;
                String shareText = authorName + " - " + poemName + "\n\n" +quote.text + " https://download.example/app";
                AMLFunctions.firebaseEvent(getContext(), "Share", "POEM_NAME", poemName);
                Intent shareIntent = amlFunctions.createShareIntent(shareText);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareVia)));

            }

        });



        // Logs the open event, then lists this poem's records and shows the dialog.
        imgRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AMLFunctions.firebaseEvent(getContext(), "Record", "TYPE" , "Open Record Dialog");

                showRecordDialog();            }
        });

        // Animates the recording indicator in the header banner that startRecording shows.
        Glide.with(this).load(R.drawable.recording).into(imgRecording);
        // Ends the current recording, hides the banner and reopens the dialog so the new file
        // shows in the list.
        imgStopRecording.setOnClickListener(new View.OnClickListener(){
            public void onClick (View view){
                stopRecording();
                lytRecording.setVisibility(View.GONE);
                mStartRecording = !mStartRecording;
                showRecordDialog();
            }
        });



        // Must be set before createRecordDialog, since the records adapter and the player build
        // file paths from it.
        path = getActivity().getFilesDir().getAbsolutePath();
        devID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        createRecordDialog();
        getPoemData();
        getCommentCount();
        // Recording is allowed right away when the microphone permission was granted before.
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
            permissionToRecordAccepted = true;
        }

        if (Constants.isShowReview) {
            // The review event is tagged with the Firebase ID when one exists, and with the device
            // ID under "DEVICE_ID" otherwise.
            String key = "DEVICE_ID";
            String value = "";
            if (AMLFunctions.getFirebaseID().equals("")) {
                value = Constants.getDeviceID(context);
            } else {
                key = "FIREBASE_ID";
                value = AMLFunctions.getFirebaseID();
            }

            // Copies made so the lambda below can use them; lambdas need effectively final locals.
            String finalKey = key;
            String finalValue = value;
            reviewManager = ReviewManagerFactory.create(context);
            // A successful request launches the native review sheet; a failed one falls back to
            // the app's own dialog.
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                if(task.isSuccessful()) {
                    AMLFunctions.firebaseEvent(getContext(), "ReviewFirebase", finalKey, finalValue);
                    ReviewInfo reviewInfo = task.getResult();
                    reviewManager.launchReviewFlow(getActivity(), reviewInfo).addOnCompleteListener(PoemCompleteListener.INSTANCE);
                } else {
                    showRateAppFallbackDialog(finalKey, finalValue);
                }
            });
        }


        return view;
    }

    /**
     * Logs under the "REVIEW_APP" tag when called.
     */
    static void onReviewFlowComplete(com.google.android.play.core.tasks.Task task) {
        Log.e("REVIEW_APP", "Success");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION){
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        // The start call sits outside the request-code check, so it runs whenever the flag is true
        // after any result.
        if (permissionToRecordAccepted) startRecording();

    }

    @Override
    public void onResume(){
        super.onResume();
        Constants.actionBar.setTitle(getResources().getString(R.string.poem));

    }

    /**
     * Frees the microphone and the player when the fragment stops being visible, and hides the
     * recording banner if a recording was running.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            // The recording has ended, so there is nothing left to stop.
            lytRecording.setVisibility(View.GONE);
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Toggles the like on the server for the current poem. The background step picks the like type
     * from isLiked, flips isLiked only on a good reply and returns the new count without newlines,
     * or null when the reply fails. onPostExecute then shows the count or puts the heart back.
     */
    private class favBookTask extends AsyncTask<String, Void, String> {

        /**
         * The count label to update, passed in by performFavBook.
         */
        TextView txtFav;
        String result;
        public favBookTask(TextView txtFav){
            this.txtFav = txtFav;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                if (isLiked){
                    likeType = "2";
                }else{
                    likeType = "1";
                }

                result = dbFunctions.setLikeFav(devID, likeType, "2", poemID);
                // An empty or "error" reply leaves isLiked and the count as they were.
                if (!AMLFunctions.isFailedReply(result)){
                    isLiked = !isLiked;
                    result = result.replace("\n","");
                } else {
                    result = null;
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request puts back the heart that performFavBook changed.
            if (result == null) {
                imageViewBookFavoriteIcon.setImageDrawable(getResources().getDrawable(isLiked ? R.drawable.heart : R.drawable.heartnot));
                return;
            }
            txtFav.setText(result);
        }
    }

    /**
     * Starts the like toggle and swaps the heart at once, before the reply, using the state at the
     * moment of the click: a liked poem shows the empty heart.
     */
    public void performFavBook(){
        // Until the poem has loaded, whether it is liked is not known.
        if (isLiked == null)
            return;
        new favBookTask(txtViewBookFavoriteCount).execute();
        Drawable img;
        if (isLiked){
            img = getResources().getDrawable(R.drawable.heartnot);
        }else{
            img = getResources().getDrawable(R.drawable.heart);
        }
        imageViewBookFavoriteIcon.setImageDrawable(img);
    }

    /**
     * Plays one record from the files folder, first releasing any current player so only one plays
     * at a time. prepare runs synchronously, so the duration is known as soon as this returns.
     */
    public void startPlaying(String fileName) {
        stopPlaying();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path + "/" + fileName);
            mPlayer.prepare();
            mPlayer.start();
            playingRecord = fileName;
        } catch (IOException e) {
            // A record that can't be played leaves no player behind.
            e.printStackTrace();
            stopPlaying();
        }
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Shows the poem text in the one list row, with matches of the search text highlighted by
     * setHighLight; an empty search text comes from the arguments' default.
     */
    public class QuoteAdapter extends ArrayAdapter<QuoteItem> {

        public QuoteAdapter(Context context, ArrayList<QuoteItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

                QuoteItem quoteItem = getItem(position);
                if (convertView == null) {
                    // Rows are reused when the list passes one in; only a missing view is
                    // inflated.
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
                }
                TextView txtList = convertView.findViewById(R.id.list_item_quote);
                txtList.setText(amlFunctions.setHighLight(quoteItem.text, searchText));

            return convertView;
        }

    }

    /**
     * Records from the microphone into the files folder under a name that ties it to this poem,
     * then shows the banner and closes the dialog. If prepare fails the recorder is released and
     * the banner hidden, so no half-built recorder stays behind.
     */
    public void startRecording() {
        AMLFunctions.firebaseEvent(getContext(), "Record", "TYPE" , "Start Recording");
        Date date = new Date();
        // The format uses underscores in the time so the name holds no colons; the records list
        // turns them back into colons for display.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH_mm_ss");
        String strCurrentDate = sdf.format(date);
        // Record files are named "<poemID>|<poemName>|<date>.mp3"
        String fileName = poemID + "|" + poemName  + "|" + strCurrentDate ;

        lytRecording.setVisibility(View.VISIBLE);
        mStartRecording = !mStartRecording;
        recordsDialog.dismiss();
        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source set before the output format, and the format before the
        // output file and encoder.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        // The ".mp3" ending is what showRecordDialog matches on when it lists this poem's records.
        mRecorder.setOutputFile(path + "/" + fileName + ".mp3");
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // Without a prepared recorder nothing is recorded.
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            lytRecording.setVisibility(View.GONE);
            return;
        }

        mRecorder.start();
    }

    /**
     * Finishes the file and frees the microphone; it expects a recorder that was started by
     * startRecording.
     */
    public void stopRecording() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * Lists record file names and, for each row, shows its time of recording, its length, and
     * play, share and delete controls.
     */
    public class RecordsAdapter extends ArrayAdapter <String> {
        public RecordsAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String recordItem = getItem(position);
            int duration = 0;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_poem_records, parent, false);
            }

            // A short-lived player reads each record's length and is released at once; if the file
            // can't be read the length stays 0 and shows as timeFormatter(0).
            MediaPlayer mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(path + "/" + recordItem);
                mMediaPlayer.prepare();
                duration = mMediaPlayer.getDuration();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMediaPlayer.release();

            TextView txtRecordDate = convertView.findViewById(R.id.txtRecordDate);
            TextView txtPoemName = convertView.findViewById(R.id.txtPoemName);
            TextView txtLength = convertView.findViewById(R.id.txtLength);
            txtPoemName.setVisibility(View.GONE);


            // Takes the third bar-separated part as the label, which holds when neither poemID nor
            // poemName contains a bar; "HH_mm_ss" in it becomes "HH:mm:ss".
            String[] separated = recordItem.split("[|]");
            final String displayText = separated[2].replace(".mp3","").replace("_",":");
            txtLength.setText(AMLFunctions.timeFormatter(duration));
            txtRecordDate.setText(displayText);
            // Tapping the time starts that record, sizes the seek bar to its length in
            // milliseconds, shows the player bar and starts the 100 ms poll.
            txtRecordDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlaying(recordItem);
                    // startPlaying leaves mPlayer null when the file can't be played, so the
                    // player bar is not shown.
                    if (mPlayer == null)
                        return;
                    durationTime = mPlayer.getDuration();
                    currentTime = mPlayer.getCurrentPosition();
                    seekBar.setMax(durationTime);
                    layoutPlayer.setVisibility(View.VISIBLE);
                    txtDurationTime.setText(AMLFunctions.timeFormatter(durationTime));
                    txtCurrentTime.setText(AMLFunctions.timeFormatter(currentTime));
                    txtPlayingName.setText(displayText);
                    seekBar.setProgress(currentTime);
                    myHandler.postDelayed(updateSongTime, 100);
                }
            });

            ImageView imgShare = convertView.findViewById(R.id.img_share_record);
            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareRecord(recordItem);
                }
            });
            // Deletion asks first; only the confirm button removes the file and its row.
            ImageView imgDelete = convertView.findViewById(R.id.img_delete_record);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.delete_record))
                            .setMessage(getString(R.string.delete_record_confirm))
                            .setNegativeButton(getString(R.string.cancel),null)
                            .setPositiveButton(getString(R.string.answer_yes_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            deleteRecord(recordItem);
                            recordsAdapter.notifyDataSetChanged();
                        }}).show();
                    }
            });
            return convertView;
            }
    }
    }
