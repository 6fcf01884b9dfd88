package com.valtevik.siirler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtevik.siirler.Functions.AMLFunctions;

/**
 * Shows the changes of a newer version (extras Changes, IsForce, Version). Update opens the store
 * page; a forced update offers nothing else, an optional one can be put off once per version.
 */
public class ActivityUpdate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        final String version = getIntent().getStringExtra("Version");
        ((TextView) findViewById(R.id.txtChanges)).setText(getIntent().getStringExtra("Changes"));

        findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AMLFunctions.gotoPlayStorePage(ActivityUpdate.this);
            }
        });

        View btnLater = findViewById(R.id.btnLater);
        if ("1".equals(getIntent().getStringExtra("IsForce"))) {
            btnLater.setVisibility(View.GONE);
        }
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences("RegDetailsSiirler", Context.MODE_PRIVATE).edit()
                        .putBoolean("version" + version, true).commit();
                // An extra tells ActivityHome to go on without checking for updates again.
                startActivity(new Intent(ActivityUpdate.this, ActivityHome.class).putExtra("Version", version)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A forced update can't be put off: Back leaves the app rather than returning to it.
        if ("1".equals(getIntent().getStringExtra("IsForce")))
            finishAffinity();
        else
            super.onBackPressed();
    }
}
