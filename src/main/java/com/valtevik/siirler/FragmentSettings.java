/*
 * Builds the settings screen: a notification on/off switch with a delivery-hour spinner, a
 * language chooser, a version label, and links to the store, the privacy page and the purchase
 * screen. Each change is sent to the server through DBFunctions in its own AsyncTask, keyed by
 * Constants.DEV_ID. getStateTask reads the saved switch state and hour back, then applies them to
 * the widgets that onCreateView has built. The spinner is enabled only while the switch is on.
 * Choosing the other language signs the user out of Firebase and the app, applies the new locale
 * and restarts ActivityHome.
 */
package com.valtevik.siirler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;
import com.valtevik.siirler.Functions.LocaleHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSettings extends Fragment {
    Switch switchNotification;
    Spinner spinnerTime;
    View view;
    ArrayAdapter<CharSequence> adapter;
    DBFunctions dbFunctions = new DBFunctions();
    AMLFunctions amlFunctions = new AMLFunctions();
    /**
     * Reads the label from the manifest's application info. A labelRes of 0 means no string
     * resource, so the plain nonLocalizedLabel is used; otherwise the localized string for that id
     * is returned.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {

        // The interstitial is requested each time this view is created, before the layout is
        // inflated.
        AMLFunctions.showInterstitialAd(getActivity());

        view = inflater.inflate(R.layout.fragment_settings, container, false);

        AMLFunctions.firebasePage(getContext(), getActivity(), "Settings");

        spinnerTime = view.findViewById(R.id.spinner_time);
        // getStateTask later finds the saved hour with adapter.getPosition on rebuilt "HH:MM"
        // text, so only entries of R.array.hours with exactly that text can be restored.
        adapter = ArrayAdapter.createFromResource(getContext(), R.array.hours, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTime.setAdapter(adapter);

        spinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Every selection sends the hour to the server. This includes selections made in
                // code, such as the setSelection call in getStateTask.
                new setNotifTime().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // The spinner stays disabled until the switch is turned on, either by the user or by a
        // restored state of "1".
        spinnerTime.setEnabled(false);


        TextView txtVersion = view.findViewById(R.id.txtVersion);
        try {
            // Produces "<app label> v <versionName>-<versionCode>", for example "App v 1.2-12". If
            // the package lookup fails, the label keeps its text from the layout.
            txtVersion.setText(getApplicationName(getContext())+ " v "+getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + "-"+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView txtOyla= view.findViewById(R.id.txt_oyla);
        txtOyla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Valtevik"));
                startActivity(intent);
            }
        });

        final TextView txtOyla2= view.findViewById(R.id.txt_oyla2);
        txtOyla2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AMLFunctions.gotoPlayStorePage(getContext());
            }
        });

        txtPrivacy = view.findViewById(R.id.txt_privacy);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.privacy_url)));
                startActivity(intent);
            }
        });

        String[] languages_list = getResources().getStringArray(R.array.language_items);
        if (Constants.LANGUAGE.equals("tr")) {
            // The list index depends on the language: "tr" maps to 1 and anything else to 0.
            // R.array.language_items must therefore hold English at index 0 and Turkish at index
            // 1, matching the codes sent in the dialog below.
            selectedIndex = 1;
        } else {
            selectedIndex = 0;
        }

        txtLanguage = view.findViewById(R.id.txt_language);
        txtLanguage.setText(languages_list[selectedIndex]);

        lyt_language = view.findViewById(R.id.lyl_lan);
        lyt_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.language)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // The dialog opens with the current language checked. Picking that same item only
                // closes the dialog. Picking the other item starts changeNotifLanguage with "en"
                // for index 0 or "tr" for index 1.
                builder.setSingleChoiceItems(R.array.language_items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0 & selectedIndex != 0) {
                            new changeNotifLanguage("en").execute();
                        } else if (item == 1 & selectedIndex != 1) {
                            new changeNotifLanguage("tr").execute();
                        }
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // The task starts before the switch listener is registered below. Its onPostExecute runs
        // on the UI thread after onCreateView returns, so the switch, the spinner and the adapter
        // all exist by then.
        new getStateTask().execute();

        switchNotification = view.findViewById(R.id.switchNotification);
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String state;
                // "1" and "0" are the same codes getStateTask reads back from the server.
                if (isChecked) {
                    spinnerTime.setEnabled(true);
                    state = "1";
                } else {
                    spinnerTime.setEnabled(false);
                    state = "0";
                }
                new setStateTask(state).execute();
            }
        });


        txtPurchase = view.findViewById(R.id.txt_purchase);
        txtPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivityPurchase.class);
                startActivity(intent);
            }
        });

        return view;
    }



    /**
     * The request carries only the device id and the Firebase id. The chosen code in lang is used
     * only locally, in onPostExecute.
     */
    private class changeNotifLanguage extends AsyncTask<String, Void, String> {
        String result;
        String lang;

        public changeNotifLanguage(String lang){
            this.lang = lang;
        }

        @Override
        protected String doInBackground(String... params) {
            result = dbFunctions.changeNotifLanguage(Constants.DEV_ID, AMLFunctions.getFirebaseID());

            return result;
        }

        @Override
        protected void onPostExecute(final String response) {
            // This runs whatever the response is. Sign-out comes first, then the locale is set
            // before refreshFragment, so the restarted ActivityHome is built in the new language.
            FirebaseAuth.getInstance().signOut();
            amlFunctions.appSignOut(getContext());
            LocaleHelper.setLocale(getActivity(), lang);
            refreshFragment();
        }
    }

    /**
     * Restarts ActivityHome and finishes the current activity, so the whole UI is rebuilt. The
     * fragment must still be attached, or getActivity() returns null.
     */
    public void refreshFragment()
    {
        startActivity(new Intent(getActivity(), ActivityHome.class));
        getActivity().finish();
    }

    private class setNotifTime extends AsyncTask<String, Void, String> {
        String result;

        public setNotifTime(){

        }

        @Override
        protected String doInBackground(String... params) {
            // Strips the colon from the selected hour, so "08:30" is sent as "0830". getStateTask
            // expects this four-digit form when it splits the time back apart.
            result = dbFunctions.setNotifTime(Constants.DEV_ID, spinnerTime.getSelectedItem().toString().replace(":",""));

            return result;
        }

        @Override
        protected void onPostExecute(final String response) {

        }

        @Override protected void onPreExecute() {}
    }



    private class setStateTask extends AsyncTask<String, Void, String> {
        String result;
        String state;

        public setStateTask(String state){
            this.state = state;
        }

        @Override
        protected String doInBackground(String... params) {
            // onPostExecute ignores the reply, so the switch keeps whatever the user set.
            result = dbFunctions.setNotificationState(Constants.DEV_ID, state);
            if (result.equals("error")){
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String response) {

        }
    }

    private class getStateTask extends AsyncTask<String, Void, String> {
        String result;


        public getStateTask(){
        }

        @Override
        protected String doInBackground(String... params) {
            result = dbFunctions.getNotificationState(Constants.DEV_ID);
            if (result.equals("error")){
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String myJSON) {
            try {
                // Expects {"State":[{"State":..., "Time":...}]}. Only the first element of the
                // array is read.
                JSONObject jsonObj = new JSONObject(myJSON);
                JSONArray items = jsonObj.getJSONArray("State");
                String state = items.getJSONObject(0).getString("State");
                String time = items.getJSONObject(0).getString("Time");

                // Time is skipped when it is empty or the text "null". Otherwise "0830" becomes
                // "08:30" and is matched against the spinner entries.
                if (!time.equals("") && !time.equals("null")) {
                    time = time.substring(0, 2) + ":" + time.substring(2, 4);
                    int spinnerPosition = adapter.getPosition(time);
                    spinnerTime.setSelection(spinnerPosition);
                }
                // "0" unchecks the switch and disables the spinner. "1" checks it, which fires the
                // switch listener: that enables the spinner if the switch was off and sends state
                // "1" back through setStateTask. Any other value leaves both widgets as they are.
                if (state.equals("0")){
                    switchNotification.setChecked(false);
                    spinnerTime.setEnabled(false);
                }
                else if (state.equals("1")){
                    switchNotification.setChecked(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Constants.actionBar must already be set by the time this fragment resumes. The title is
        // reset on every resume.
        Constants.actionBar.setTitle(getResources().getString(R.string.title_settings));
    }

    private TextView txtPurchase;
    private TextView txtPrivacy;
    private TextView txtLanguage;
    private RelativeLayout lyt_language;
    /**
     * Stays -1 until onCreateView sets it to 0 or 1 from Constants.LANGUAGE.
     */
    private int selectedIndex = -1;
}
