/*
 * Profile screen that shows either the signed-in user's name, picture, comment count and tabs of
 * favourite poems and poets, or a Google sign-in button, chosen by whether
 * AMLFunctions.getFirebaseID() is empty. Sign-in flows from the button through googleSignIn,
 * onActivityResult and handleGoogleSignInResult, which turns the Google ID token into a Firebase
 * credential, then into dbSignIn, which registers the user with the backend on a background thread
 * and restarts ActivityHome. The mailAddress, username and imageURL fields are filled by the
 * Firebase callback and read by that background task. mGoogleApiClient and mAuth are created in
 * onCreateView and initComponents, so the button and the logout menu item depend on both having
 * run first.
 */
package com.valtevik.siirler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.GlideApp;

/**
 * Implements the connection-failure listener needed by enableAutoManage and the click listener
 * wired to the Google sign-in button.
 */
public class FragmentProfile extends Fragment implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /***Variables Start*/
    Context context;
    private Menu menu;

    String bioBookID;
    private String mailAddress = "";
    private String username = "";
    private String userID = "";
    private String imageURL = "";

    SignInButton btnGoogle;
    LinearLayout lytPerson, lytBio, lytProfileInfo,
            lytNotSigned;

    /**
     * Static, so it is shared by every instance; onCreateView overwrites the initial 3 with 2
     * before the adapter is built.
     */
    static int NUM_ITEMS = 3;
    Bitmap bitmap;
    private ImageView imgProfile;
    TextView txtUserName, txtComment, txtCommentCount, txtExist;
    RelativeLayout lytComments,lytFollowers, lytFollowing;

    private LinearLayout lytImages;
    AMLFunctions amlFunctions;
    DBFunctions dbFunctions = new DBFunctions();
    ProgressDialog progressDialog;
    SharedPreferences prefs = null;

    View view;
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in activity's reply.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGoogleApiClient;
    private FirebaseAuth mAuth;

    FragmentProfile fragmentProfile = this;
    private ViewPager mPager;

    String newUserName = "", imagesJson = "";
    private TabLayout tabLayout;
    private ViewPagerAdapter mAdapter;
    /***Variables End*/

    public FragmentProfile() {
        // Lets the fragment contribute items through onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // An interstitial ad is requested every time the view is created, not only on first
        // display.
        AMLFunctions.showInterstitialAd(getActivity());

        view = inflater.inflate(R.layout.fragment_profile, container, false);
        setHasOptionsMenu(true);

        // Two tabs, poems and poets; the adapter has no page beyond index 1.
        NUM_ITEMS = 2;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestProfile().requestIdToken(getString(R.string.default_web_client_id)).build();

        // enableAutoManage ties the client's connection to the activity lifecycle; the null check
        // stops a recreated view on this same instance from registering a second auto-managed
        // client.
        if (mGoogleApiClient == null)
            mGoogleApiClient = new GoogleApiClient.Builder(getContext()).enableAutoManage(getActivity(), this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        // Must run before the adapter lines below, because it is what assigns mPager.
        initComponents();

        // The three count strings are stored by the adapter, but getItem and getPageTitle never
        // read them.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager(), NUM_ITEMS, "1", "1", "1");
        mPager.setAdapter(mAdapter);

        return view;
    }

    /**
     * Builds the tab pages. Position 0 is the favourite poems list, and every other position is
     * the favourite poets list.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        int mNumOfTabs;
        String quoteCount, bookCount, addQuoteCount;

        public ViewPagerAdapter(FragmentManager fm, int NumOfTabs, String quoteCount, String bookCount, String addQuoteCount) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
            this.quoteCount = quoteCount;
            this.bookCount= bookCount;
            this.addQuoteCount = addQuoteCount;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle bundle = new Bundle();
            // Each page receives the user ID held in Constants.userID at the moment the page is
            // created, not a value captured when the adapter was built.
            bundle.putString("USER_ID", Constants.userID);

            if (position == 0){
                FragmentFavoritePoems tab1 = new FragmentFavoritePoems();
                tab1.setArguments(bundle);
                return tab1;
            }
            else{
                FragmentFavoriteAuthors tab1 = new FragmentFavoriteAuthors();
                tab1.setArguments(bundle);
                return tab1;
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {

            // getResources throws on a fragment that is not attached, so a blank title is returned
            // while it is detached.
            if (position == 0)
                return (isAdded() == true) ? getResources().getString(R.string.poems) : " ";
            else if (position == 1)
                return (isAdded() == true) ? getResources().getString(R.string.poets) : " ";

            return " ";
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initComponents(){
        amlFunctions = new AMLFunctions();
        prefs = getContext().getSharedPreferences("RegDetailsSiirler", Context.MODE_PRIVATE);

        btnGoogle = view.findViewById(R.id.button_google_sign_in);
        lytNotSigned = view.findViewById(R.id.lyt_not_signed);
        btnGoogle.setSize(SignInButton.SIZE_STANDARD);

        lytPerson = view.findViewById(R.id.lyt_person);
        imgProfile = view.findViewById(R.id.img_profile);
        txtUserName = view.findViewById(R.id.txt_username);
        lytProfileInfo = view.findViewById(R.id.lyt_profile_info);

        FirebaseAuth.getInstance().getCurrentUser();

        txtCommentCount = view.findViewById(R.id.txt_comment_count);
        txtComment = view.findViewById(R.id.txt_comment);
        lytComments = view.findViewById(R.id.lyt_comments);


        lytComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user's comment list as an added fragment on the back stack, but only
                // when the shown count is not the text "0".
                if (!txtCommentCount.getText().equals("0")) {
                    FragmentUserComments fragmentUserComments = new FragmentUserComments();
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentUserComments, "user_comments").addToBackStack("user_comments").commit();
                }
            }
        });

        lytImages = view.findViewById(R.id.images_linear);

        // An empty stored Firebase ID means nobody is signed in, so the sign-in button is shown
        // instead of the profile.
        if (AMLFunctions.getFirebaseID().isEmpty())
            activitySignOut();
        else {
            activitySignIn();
        }

        view.findViewById(R.id.button_google_sign_in).setOnClickListener(this);
        mPager = view.findViewById(R.id.pager);
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mPager);

        // Keeps the selected tab in step with pages changed by swiping.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The posted call runs after onCreateView has set the adapter, repeating the link once the
        // pager has its pages.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(mPager);
            }
        });

        // handleGoogleSignInResult and its callback rely on this field being set here.
        mAuth = FirebaseAuth.getInstance();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_google_sign_in:
                googleSignIn();
                break;
        }
    }

    public void googleSignIn() {
        // Uses the client built in onCreateView, whose options request the email, the profile and
        // an ID token for the web client.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // A cancelled or failed sign-in yields a result whose isSuccess is false, so nothing
            // further happens.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
    }

    private void handleGoogleSignInResult(GoogleSignInResult googleSignInResult) {

        if (googleSignInResult.isSuccess()) {
            // Cleared so that values from an earlier account cannot reach dbSignIn if the new
            // account lacks them.
            imageURL = "";
            mailAddress = "";
            username = "";

            GoogleSignInAccount account = googleSignInResult.getSignInAccount();
            // The ID token exists only because the sign-in options asked for it with
            // requestIdToken; Firebase verifies it to sign in.
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);

            // Binding the listener to the activity drops the callback once that activity stops.
            mAuth.signInWithCredential(credential).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        FirebaseUser firebaseUser = mAuth.getCurrentUser();

                        if (firebaseUser.getPhotoUrl() != null) {

                            imageURL = firebaseUser.getPhotoUrl().toString();
                            if (imageURL != "") {
                                GlideApp.with(getContext()).load(imageURL).into(imgProfile);
                            }
                        }
                        mailAddress = firebaseUser.getEmail();
                        // String.valueOf turns a null display name into the text "null", which the
                        // check below catches. For example, "Ada Lovelace" becomes "AdaLovelace".
                        username = String.valueOf(firebaseUser.getDisplayName()).trim().replace(" ", "");

                        // Fall back to the e-mail's local part when there is no display name
                        if (username.equals("") || username.equals("null")){
                            username = mailAddress.substring(0, mailAddress.indexOf('@'));
                        }

                        dbSignIn();
                    } else {
                        Toast.makeText(getContext(), "Authentication failed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public void dbSignIn() {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                // The Firebase user was just set by signInWithCredential, so its UID is available
                // on this worker thread.
                String firebaseId = FirebaseAuth.getInstance().getCurrentUser().getUid();

                // Sends the device ID, email, username, picture URL, an empty field and the
                // Firebase UID, and returns the backend's raw text reply.
                return dbFunctions.signIn(Constants.DEV_ID, mailAddress, username, imageURL, "", firebaseId);
            }

            @Override
            protected void onPostExecute(String result) {

                // An empty or missing reply leaves the screen unchanged and signs nothing in
                // locally.
                if (result == null || result.equals("")) {

                } else if (result.contains("new") || result.contains("existing")) {
                    // Response format: status#userID[#username#imageURL]
                    String[] splitresult = result.split("#");

                    // For "existing#42#ada#img", userID becomes "42", username "ada" and imageURL
                    // "img". A "new#42" reply sets only userID and keeps the Firebase-derived name
                    // and picture.
                    userID = splitresult[1].trim();
                    if (result.contains("existing")) {

                        username = splitresult[2].trim();
                        imageURL = splitresult[3].trim();
                    }

                    // The network call may finish after the fragment has left its activity, where
                    // getResources and getContext are unusable.
                    if (isAdded())
                        Toast.makeText(getContext(), getResources().getString(R.string.welcome) + " " + username, Toast.LENGTH_LONG).show();

                    amlFunctions.appSignIn(getContext(), userID, username, mailAddress, imageURL);
                    updateDeviceInfo();
                    // Restarts the home activity instead of redrawing this fragment, so every
                    // screen picks up the changed sign-in state; a screen already left has none to restart.
                    if (isAdded())
                        refreshFragment();
                }
            }
        }

        GetDataJSON getDataJSON = new GetDataJSON();
        getDataJSON.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so that items inflated earlier are not duplicated.
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);

        this.menu = menu;

        // With no user ID stored there is nobody to log out, so the item is hidden.
        if (Constants.userID.equals(""))
            menu.findItem(R.id.action_logout).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any exception from setting the title or starting the count request is printed and
        // swallowed, so resuming continues.
        try {
            Constants.actionBar.setTitle(getResources().getString(R.string.title_profile));
            // Refreshes the comment count on every resume, for example after returning from the
            // comments screen.
            getUserCommentCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_logout:
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button signs out; the negative button matches no case
                        // and just closes the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                signOut();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // The confirmation text ends with the name currently held in Constants.username.
                builder.setMessage(getResources().getString(R.string.answer_yes_quit) + " " + Constants.username + " ?")
                        .setPositiveButton(getString(R.string.answer_yes_quit), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.answer_no_quit), dialogClickListener).show();
                break;
            case R.id.action_settings:
                FragmentSettings fragmentSettings = new FragmentSettings();
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentSettings, "settings").addToBackStack("settings").commit();
                break;
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    private void signOut() {
        // Google, then Firebase, then the app's stored state are cleared before the backend is
        // told and the home activity restarts.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        FirebaseAuth.getInstance().signOut();
        amlFunctions.appSignOut(getContext());
        // Runs after appSignOut, so the background call reads whatever Firebase ID appSignOut left
        // behind.
        updateDeviceInfo();

        refreshFragment();
    }

    private void updateDeviceInfo() {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                // Sends the device ID with the current Firebase ID; the reply is not used.
                return dbFunctions.updateDeviceInfo(Constants.DEV_ID, AMLFunctions.getFirebaseID());
            }

            @Override
            protected void onPostExecute(String result) {
            }
        }

        GetDataJSON getDataJSON = new GetDataJSON();
        getDataJSON.execute();
    }

    private void activitySignIn() {
        lytPerson.setVisibility(View.VISIBLE);
        lytNotSigned.setVisibility(View.GONE);
        txtUserName.setText(Constants.username);
        txtUserName.setVisibility(View.VISIBLE);
        lytProfileInfo.setVisibility(View.VISIBLE);

        // An empty stored URL shows the default user drawable. Otherwise that drawable is the
        // placeholder while the URL loads.
        if (Constants.profileImageURL.equals(""))
            GlideApp.with(getContext()).load(R.drawable.user).into(imgProfile);
        else
            GlideApp.with(getContext()).load(Constants.profileImageURL).placeholder(R.drawable.user).into(imgProfile);
    }

    private void activitySignOut() {
        lytPerson.setVisibility(View.GONE);
        lytProfileInfo.setVisibility(View.GONE);
        lytNotSigned.setVisibility(View.VISIBLE);
        txtUserName.setText("");
        txtUserName.setVisibility(View.GONE);
        GlideApp.with(getContext()).load(R.drawable.user).into(imgProfile);
    }

    public void refreshFragment(){
        // Starting a new ActivityHome and finishing this one rebuilds every screen with the new
        // sign-in state.
        Intent intent = new Intent(getActivity(),ActivityHome.class);
        startActivity(intent);
        getActivity().finish();
    }

    public void getUserCommentCount() {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                // The count is requested by Firebase ID, which is empty when signed out.
                return dbFunctions.getUserCommentCount(AMLFunctions.getFirebaseID());
            }

            @Override
            protected void onPostExecute(String result) {

                // An empty or missing reply keeps the count already shown.
                if (result == null || result.equals("")) {
                } else {
                    // Strips newlines, so a reply of "5\n" is displayed as "5".
                    result = result.replace("\n", "");
                    txtCommentCount.setText(result);
                }
            }
        }

        // doInBackground runs off the main thread, while onPostExecute updates txtCommentCount
        // back on the main thread.
        GetDataJSON getDataJSON = new GetDataJSON();
        getDataJSON.execute();
    }


}
