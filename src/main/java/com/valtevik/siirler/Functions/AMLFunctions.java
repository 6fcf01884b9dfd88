/*
 * Gathers helpers the screens share: navigation, sharing, ads, analytics and the signed-in user.
 * Navigation builds an argument bundle and adds the poem or author fragment over the container
 * with a back-stack entry, so Back removes just that screen. The interstitial is created into a
 * static field by loadInterstitialAd and later shown by showInterstitialAd, which counts calls
 * from every screen together. Sign-in and sign-out write the user fields of Constants, and the
 * remaining methods format text, build intents or log analytics.
 */
package com.valtevik.siirler.Functions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.valtevik.siirler.FragmentPoem;
import com.valtevik.siirler.FragmentPoemsByAuthor;
import com.valtevik.siirler.R;

import java.util.Locale;

/** Helpers the screens share: the signed-in user, navigation, sharing, ads and analytics. */
public class AMLFunctions {
    /**
     * Shared by all screens; while it is null, or its ad has not finished loading, nothing is
     * shown.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Counts every showInterstitialAd call for the life of the process, across all screens
     * together.
     */
    private static int interstitialCalls = 0;

    public static String getFirebaseID() {
        // Returns an empty string rather than null when nobody is signed in.
        return Constants.currentUser == null ? "" : Constants.currentUser.getUid();
    }

    public static String getUserCountry(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country is preferred. With no telephony service, or a null or empty SIM value,
        // the default locale's country is used, and either result is upper-cased, so "tr" becomes
        // "TR".
        String country = manager == null ? "" : manager.getSimCountryIso();
        return (country == null || country.isEmpty() ? Locale.getDefault().getCountry() : country).toUpperCase(Locale.US);
    }

    public static void gotoPoem(FragmentActivity activity, String poemID) {
        Bundle args = new Bundle();
        args.putString("POEM_ID", poemID);
        open(activity, new FragmentPoem(), args, "poem");
    }

    public static void gotoAuthor(FragmentActivity activity, String authorID, String authorName) {
        Bundle args = new Bundle();
        args.putString("AUTHOR_ID", authorID);
        args.putString("AUTHOR_NAME", authorName);
        open(activity, new FragmentPoemsByAuthor(), args, "author");
    }

    private static void open(FragmentActivity activity, Fragment fragment, Bundle args, String tag) {
        fragment.setArguments(args);
        // The fragment is added rather than replaced, so the view underneath stays. The tag names
        // both the fragment and its back-stack entry, so Back pops only this screen.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag).addToBackStack(tag).commit();
    }

    public static void gotoPlayStorePage(Context context) {
        // NEW_TASK lets the store page be started from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void firebaseEvent(Context context, String event, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    public static void firebasePage(Context context, Activity activity, String page) {
        FirebaseAnalytics.getInstance(context).setCurrentScreen(activity, page, null);
    }

    public static void loadInterstitialAd(Activity activity) {
        // Each call replaces the previous ad object, and the new ad shows only once isLoaded
        // reports that its request has finished.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** Shows the loaded interstitial on every ADS_FREQUENCY-th call, never once purchased. */
    public static void showInterstitialAd(Context context) {
        interstitialCalls++;
        // With ADS_FREQUENCY 3 the ad shows on calls 3, 6, 9 and so on. A frequency of 0 or less
        // turns ads off, and that check comes before the modulo, so the code never divides by
        // zero.
        if (!Constants.isPurchased && Constants.ADS_FREQUENCY > 0 && interstitialCalls % Constants.ADS_FREQUENCY == 0
                && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public void showBannerAd(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    // A like reply that tells of a failure: none, as a failed request gives, or the server's "error".
    public static boolean isFailedReply(String reply) {
        return reply == null || reply.isEmpty() || reply.trim().equals("error");
    }

    public static String timeFormatter(int milliseconds) {
        // Integer division drops partial seconds: 125999 ms gives 125 s, shown as "2:05". Minutes
        // are not split into hours.
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public Intent createShareIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /** The text with every occurrence of search, case ignored, highlighted. */
    public CharSequence setHighLight(String text, String search) {
        SpannableString spannable = new SpannableString(text);
        // An empty search would match at index 0 and never advance the loop, so the plain text is
        // returned instead.
        if (search.isEmpty()) {
            return spannable;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerSearch = search.toLowerCase(Locale.ROOT);
        // Each search resumes after the current match, so matches don't overlap: "aaaa" searched
        // for "aa" marks 0–2 and 2–4.
        for (int i = lowerText.indexOf(lowerSearch); i >= 0; i = lowerText.indexOf(lowerSearch, i + lowerSearch.length())) {
            spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + lowerSearch.length(), 0);
        }
        return spannable;
    }

    public void appSignIn(Context context, String userID, String username, String mail, String imageURL) {
        // The Firebase user is read again here, while the other four values come from the caller.
        Constants.currentUser = FirebaseAuth.getInstance().getCurrentUser();
        Constants.userID = userID;
        Constants.username = username;
        Constants.mail = mail;
        Constants.profileImageURL = imageURL;
    }

    public void appSignOut(Context context) {
        // Resets each field to the value Constants starts with: null for the user and empty
        // strings for the rest.
        Constants.currentUser = null;
        Constants.userID = "";
        Constants.username = "";
        Constants.mail = "";
        Constants.profileImageURL = "";
    }
}
