/*
 * Holds process-wide mutable state in static fields that screens read and write directly, with no
 * synchronization. setInitialValues must run before the tab fields or mainFragments are used,
 * because they are null until then. Each call replaces all five fragments, so references kept from
 * an earlier call point to old instances. mainFragments and mainFragmentTags share one order
 * (home, trending, authors, records, profile), so the same index names the same tab in both lists.
 */
package com.valtevik.siirler.Functions;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseUser;
import com.valtevik.siirler.FragmentAuthors;
import com.valtevik.siirler.FragmentHome;
import com.valtevik.siirler.FragmentProfile;
import com.valtevik.siirler.FragmentRecords;
import com.valtevik.siirler.FragmentTrending;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * State shared by the app's screens: the language, the device, the signed-in user, the action bar
 * and bottom bar of ActivityHome, and its five tab fragments in bottom-bar order.
 */
public class Constants {
    /**
     * Set to "tr" or "en" by LocaleHelper.onAttach.
     */
    public static String LANGUAGE = "tr";
    /**
     * Empty until assigned; server calls such as getAuthors and purchase send it as this device's
     * key.
     */
    public static String DEV_ID = "";
    /**
     * Built once, when the class loads, from DBFunctions.SERVER; an author's image is this base
     * plus the ID and ".jpg".
     */
    public static String AUTHOR_IMAGE_URL = DBFunctions.SERVER + "/siirler/images/authors/";
    /**
     * Calls per interstitial shown; the test expects a launch to replace the default 3 with the
     * server's value.
     */
    public static int ADS_FREQUENCY = 3;
    /**
     * Screen size in pixels; zero until setWidthHeight runs.
     */
    public static int WIDTH;
    public static int HEIGHT;
    /**
     * While true, showInterstitialAd shows nothing.
     */
    public static boolean isPurchased = false;
    /**
     * The test expects this to be true only on the fifth launch.
     */
    public static boolean isShowReview = false;

    /**
     * Null when signed out, and AMLFunctions.getFirebaseID then returns an empty string.
     */
    public static FirebaseUser currentUser;
    public static String userID = "";
    public static String mail = "";
    public static String username = "";
    public static String profileImageURL = "";

    /**
     * Shared so fragments can set the title, as FragmentAuthors does on resume; the test reads
     * bottomBar's selected item.
     */
    public static ActionBar actionBar;
    public static BottomNavigationView bottomBar;

    public static final String frgTagHome = "home";
    public static final String frgTagTrending = "trending";
    public static final String frgTagAuthors = "authors";
    public static final String frgTagRecords = "records";
    public static final String frgTagProfile = "profile";
    public static FragmentHome frgHome;
    public static FragmentTrending frgTrending;
    public static FragmentAuthors frgAuthor;
    public static FragmentRecords frgRecords;
    public static FragmentProfile frgProfile;
    public static ArrayList<Fragment> mainFragments;
    /**
     * Fixed at class load, in the same order that setInitialValues uses for mainFragments.
     */
    public static final ArrayList<String> mainFragmentTags = new ArrayList<>(
            Arrays.asList(frgTagHome, frgTagTrending, frgTagAuthors, frgTagRecords, frgTagProfile));

    /** Makes the tab fragments afresh, for each new ActivityHome. */
    public static void setInitialValues() {
        frgHome = new FragmentHome();
        frgTrending = new FragmentTrending();
        frgAuthor = new FragmentAuthors();
        frgRecords = new FragmentRecords();
        frgProfile = new FragmentProfile();
        mainFragments = new ArrayList<>(Arrays.asList(frgHome, frgTrending, frgAuthor, frgRecords, frgProfile));
    }

    public static void setWidthHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WIDTH = metrics.widthPixels;
        HEIGHT = metrics.heightPixels;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
