package com.valtevik.siirler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.LocaleHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHome extends AppCompatActivity {

    private FirebaseAuth mAuth;

    private Fragment frag;
    private FragmentManager fragManager;

    private int selectedPosition;

    private FragmentManager fragmentManager;
    FragmentActivity activity;

    RelativeLayout loadingLayout;
    private AMLFunctions amlFunctions;

    AdView adView;


    private String fragment_name = "";

    private String regid;

    private int previousPos = 1;
    private View previousView;

    private Fragment fragment = null;
    private int fragCount = 0;

    FrameLayout container;

    Context context;

    DBFunctions dbFunctions;

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Paket versiyonu bulunamadı: " + e);
        }
    }

    private String getCurrentVersion(){
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo =  pm.getPackageInfo(this.getPackageName(),0);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        String version =pInfo.versionName;
        return version;
    }

    // Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9.5; a missing part counts as 0.
    static int compareVersions(String version, String other) {
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int diff = Integer.compare(i < parts.length ? Integer.parseInt(parts[i].trim()) : 0, i < otherParts.length ? Integer.parseInt(otherParts[i].trim()) : 0);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    private boolean getFragmentShowState(String tagName){
        boolean fragShowed = false;
        if(fragmentManager.getFragments() != null) {
            for (Fragment frag : fragmentManager.getFragments()) {
                if (frag != null) {
                    if (frag.getTag().equals(tagName)) {
                        fragShowed = true;
                        break;
                    }
                }
            }
        }
        return fragShowed;
    }


    private SharedPreferences getGCMPreferences(Context context) {

        return getSharedPreferences("RegDetailsSiirler", Context.MODE_PRIVATE);
    }

    private void initComponents() {
        loadingLayout.setVisibility(View.GONE);
        String token = FirebaseInstanceId.getInstance().getToken();
        if(token != null) {
            if (!token.equals("")) {
                setDeviceInfo(token);
            }
        }
    }

    private boolean getPurchased(){

        SharedPreferences appSharedPrefs =getSharedPreferences("RegDetailsSiirler", Context.MODE_PRIVATE);

        boolean ispurchased=appSharedPrefs.getBoolean("purchased", false);

        ispurchased = true;

        Constants.isPurchased = ispurchased;

        return ispurchased;
    }

    private void setAdsFrequency(){
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                String result;

                result = dbFunctions.getAdsFrequency();

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result!=null){
                    if(!result.equals("")) {
                        try {
                            Constants.ADS_FREQUENCY=Integer.valueOf(result.trim());

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    private void setDeviceInfo(final String token){
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                String result;
                result = dbFunctions.setDeviceInfo(Constants.DEV_ID, token,AMLFunctions.getUserCountry(getBaseContext()),AMLFunctions.getFirebaseID());

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // this metod will be running on UI thread

            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    private void setShowLaunchCount(){
        SharedPreferences appSharedPrefs =getSharedPreferences("RegDetailsSiirler", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=appSharedPrefs.edit();

        int launch_count =appSharedPrefs.getInt("launch_count", 0)+1;

        if(launch_count==5){
            Constants.isShowReview=true;
            editor.putInt("launch_count",launch_count);
            editor.commit();

        }
        else if(launch_count>5){
            Constants.isShowReview=false;
        }
        else{
            Constants.isShowReview=false;
            editor.putInt("launch_count",launch_count);
            editor.commit();
        }
    }

    private void showThisHideOthers(String tagName){
        if (fragmentManager.getFragments() != null) {
            for (Fragment frag2 : fragmentManager.getFragments()) {
                if (frag2 != null){
                    if(frag2.getTag().equals(tagName)){
                        fragmentManager.beginTransaction().addToBackStack(tagName).show(frag2).commitAllowingStateLoss();
                        frag2.onResume();
                    }
                    else{
                        fragmentManager.beginTransaction().hide(frag2).commit();
                    }
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, this));
    }

    public void getLatestUpdate(){


        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                String result;
                result = dbFunctions.getUpdates();

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // this metod will be running on UI thread
                if(result !=null) {
                    if(!result.equals("")) {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            JSONArray arr = jsonObj.getJSONArray("updates");

                            String version =arr.getJSONObject(0).getString("Version");
                            String changes=arr.getJSONObject(0).getString("Changes");
                            String isforce=arr.getJSONObject(0).getString("IsForce");

                            String currentversion=getCurrentVersion().trim();
                            String newversion=version.trim();

                            version =version.replace(".","").trim();


                            if(compareVersions(newversion, currentversion)>0){

                                SharedPreferences gcmPrefs = getGCMPreferences(ActivityHome.this);
                                boolean updateNotified=gcmPrefs.getBoolean("version"+ version,false);

                                if(isforce.equals("1") ||(isforce.equals("0") && !updateNotified)){
                                    Intent updateintent = new Intent(ActivityHome.this,ActivityUpdate.class);
                                    updateintent.putExtra("Changes", changes);
                                    updateintent.putExtra("IsForce", isforce);
                                    updateintent.putExtra("Version", version);
                                    startActivity(updateintent);
                                }
                                else{
                                    initComponents();
                                }
                            }
                            else{
                                initComponents();
                            }

                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                            initComponents();
                        }
                    } else {
                        initComponents();
                    }
                } else {
                    initComponents();
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    String myJSON="";

    public void getUserData(){

        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                String result = dbFunctions.getMainUserInfo(AMLFunctions.getFirebaseID());

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // this metod will be running on UI thread
                myJSON=result;

                if(myJSON != null){

                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONObject arr = jsonObj.getJSONObject("user_data");

                        Constants.userID = arr.getString("ID");
                        Constants.mail = arr.getString("Mail");
                        Constants.username = arr.getString("Username");
                        Constants.profileImageURL = arr.getString("Image");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {

        int fragCount= fragmentManager.getBackStackEntryCount();

        if(fragCount > 1) {
            fragmentManager.popBackStack();

            if(fragCount > 1) {
                String tagName = fragmentManager.getBackStackEntryAt(fragCount - 2).getName();


                if(Constants.mainFragmentTags.contains(tagName)){

                    Constants.bottomBar.getMenu().getItem(Constants.mainFragmentTags.indexOf(tagName)).setChecked(true);

                    fragmentManager.beginTransaction().show(Constants.mainFragments.get(Constants.mainFragmentTags.indexOf(tagName))).commit();
                    Constants.mainFragments.get(Constants.mainFragmentTags.indexOf(tagName)).onResume();
                }
                else {
                    for (Fragment frag : fragmentManager.getFragments()) {
                        if (frag != null) {
                            if (frag.getTag().equals(tagName)) {
                                fragmentManager.beginTransaction().show(frag).commit();
                                frag.onResume();
                            }
                        }
                    }
                }
            }
        }
        else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbFunctions=new DBFunctions();

        fragmentManager = getSupportFragmentManager();

        mAuth = FirebaseAuth.getInstance();

        Constants.currentUser = mAuth.getCurrentUser();

        if(Constants.currentUser!=null){
            getUserData();
        }

        Constants.DEV_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);


        Constants.setInitialValues();

        activity = this;
        context=this;

        setContentView(R.layout.activity_home);

        Constants.setWidthHeight(this);

        loadingLayout = findViewById(R.id.loadingPanel_home);
        Constants.actionBar = getSupportActionBar();
        Constants.bottomBar = findViewById(R.id.bottomBar);


        if(!isOnline()){
            startActivity(new Intent(ActivityHome.this,ActivityNoConnection.class));
        }
        else {
            if (getIntent().getExtras() != null) {
                initComponents();
            } else {
                getLatestUpdate();
            }
        }

        getPurchased();

        setAdsFrequency();

        setShowLaunchCount();



        container = findViewById(R.id.container);

        amlFunctions=new AMLFunctions();

        adView = findViewById(R.id.adView);

        AMLFunctions.loadInterstitialAd(this);

        if(!Constants.isPurchased){
            amlFunctions.showBannerAd(adView);
        }
        else{
            ViewGroup.MarginLayoutParams p =
                    (ViewGroup.MarginLayoutParams) container.getLayoutParams();

            p.bottomMargin = 0;

            container.setLayoutParams(p);

            adView.setVisibility(View.GONE);
        }

        Constants.bottomBar.setOnNavigationItemSelectedListener(
        new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                if (item.getItemId() == R.id.action_home) {
                    if (getFragmentShowState(Constants.frgTagHome)){
                        showThisHideOthers(Constants.frgTagHome);
                    }
                    else if(!Constants.frgHome.isAdded()){
                        fragmentManager.beginTransaction().add(R.id.container, Constants.frgHome,Constants.frgTagHome).addToBackStack(Constants.frgTagHome).commitAllowingStateLoss();
                    }
                }

                if (item.getItemId() == R.id.action_trending) {
                    if (getFragmentShowState(Constants.frgTagTrending)){
                        showThisHideOthers(Constants.frgTagTrending);
                    }
                    else if(!Constants.frgTrending.isAdded()){
                        fragmentManager.beginTransaction().add(R.id.container, Constants.frgTrending,Constants.frgTagTrending).addToBackStack(Constants.frgTagTrending).commit();
                    }
                }

                if (item.getItemId() == R.id.action_authors) {
                    if (getFragmentShowState(Constants.frgTagAuthors)){
                        showThisHideOthers(Constants.frgTagAuthors);
                    }
                    else{
                        fragmentManager.beginTransaction().add(R.id.container, Constants.frgAuthor,Constants.frgTagAuthors).addToBackStack(Constants.frgTagAuthors).commit();
                    }
                }

                if (item.getItemId() == R.id.action_records) {
                    if (getFragmentShowState(Constants.frgTagRecords)){
                        showThisHideOthers(Constants.frgTagRecords);
                    }
                    else{
                        fragmentManager.beginTransaction().add(R.id.container, Constants.frgRecords,Constants.frgTagRecords).addToBackStack(Constants.frgTagRecords).commit();
                    }
                }

                if (item.getItemId() == R.id.action_favorites) {
                    if (getFragmentShowState(Constants.frgTagProfile)){
                        showThisHideOthers(Constants.frgTagProfile);
                    }
                    else{
                        fragmentManager.beginTransaction().add(R.id.container, Constants.frgProfile,Constants.frgTagProfile).addToBackStack(Constants.frgTagProfile).commit();
                    }
                }

                return true;
            }
        });

        Constants.bottomBar.setSelectedItemId(R.id.action_home);
    }

    public void setFragment(Fragment fragment){
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

}
