/*
 * Loads a text asset named by the "SELECTED_LEGAL_MENU" intent extra and shows it line by line in
 * a vertical wearable list. onCreate creates the line list, fills it through readLegalText when
 * the extra is present, and then hands the same list to a LegalAdapter. While the screen is in the
 * foreground it listens for "CONNECTION_STATUS" local broadcasts and refreshes the home screen on
 * each resume.
 */
package com.siemens.notifier.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.adapters.LegalAdapter;
import com.siemens.notifier.connectivity.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class LegalInDetailsActivity extends WatchBaseActivity {
    String tag = LegalInDetailsActivity.class.getSimpleName();
    WearableRecyclerView legalList;
    LegalAdapter adapter;
    String selectedLegal;
    ArrayList<String> legalLines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_in_details);
        setAmbientEnabled();
        enableNotificationPopup();
        legalList = findViewById(R.id.legallistview);
        Intent intent = getIntent();
        // The list, adapter and layout manager are set up only inside this branch, so with a null
        // intent the recycler view is left without an adapter.
        if (intent != null) {
            legalLines = new ArrayList<>();
            selectedLegal = intent.getStringExtra("SELECTED_LEGAL_MENU");
            // Without the extra, reading is skipped and the adapter is built over an empty list,
            // so the screen shows no lines.
            if (selectedLegal != null) {
                Logger.log(tag, " ? " + selectedLegal);
                readLegalText();
            }
            adapter = new LegalAdapter(legalLines,getApplicationContext());
            legalList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            legalList.setAdapter(adapter);
        }
    }

    BufferedReader reader = null;
    /**
     * Opens the asset named by selectedLegal, decodes it as UTF-8 and appends each line, without
     * its terminator, to legalLines in file order. It must run after legalLines is created and
     * before the adapter is given that list. For example, a three-line asset with a blank middle
     * line yields three entries, the middle one an empty string.
     */
    private void readLegalText() {
        InputStream inputStream = null;
        try {
            inputStream = getResources().getAssets().open(selectedLegal);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (inputStream != null) {
            try {
                reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // do reading, usually loop until end of file reading
        String mLine = null;
        try {
            mLine = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // readLine returns null at end of stream, which ends the loop.
            while (mLine != null) {
                legalLines.add(mLine);
                mLine = reader.readLine();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and the asset stream
            // beneath it.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCode(int code) {
        Logger.log("SonarQube_Log","No need to implementation here as per current requirements");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        refreshHomeScreen();
    }
}
