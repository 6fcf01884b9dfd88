/*
 * Shows the no-connection screen and, on each Retry tap, asks ConnectivityManager for the active
 * network. Only when a network is connected or connecting does it start ActivityHome in a fresh
 * task and finish itself; otherwise the tap changes nothing and the screen stays.
 */
package com.valtevik.siirler;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/** Says there is no connection; retry goes back to ActivityHome once there is one. */
public class ActivityNoConnection extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);

        findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    // NEW_TASK together with CLEAR_TASK removes every activity of the old task, so
                    // Back from the new home cannot return to this screen.
                    startActivity(new Intent(ActivityNoConnection.this, ActivityHome.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }
            }
        });
    }
}
