/*
 * Lists five legal documents in a curved wearable list. Tapping a row opens LegalInDetailsActivity
 * with the text file name for that row. onCreate fills the items, sets a scaling layout manager
 * and then attaches the adapter, whose click callback turns the row position into a file name. The
 * connection status receiver is registered between onResume and onPause, and each resume calls
 * refreshHomeScreen.
 */
package com.siemens.notifier.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.adapters.MenuAdapter;
import com.siemens.notifier.adapters.MenuItem;
import com.siemens.notifier.callback.ViewClickCallback;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.util.scale.ScaleOffsetCallback;

import java.util.ArrayList;
import java.util.List;

public class LegalActivity extends WatchBaseActivity {



    private WearableRecyclerView legalRecyclerView;

    /**
     * Holds the last chosen file name; it is read only right after openLegalText sets it.
     */
    String selectedLegalFile;

    /**
     * Filled once in onCreate before the adapter is built over it, so row positions match the add
     * order.
     */
    private List<MenuItem> legalItems = new ArrayList<>();

    private MenuAdapter legalAdapter;
    /**
     * Positions follow the item order in addLegalItems: 0 corporate, 1 privacy, 2 EULA, 3
     * security, 4 licenses. Any other position falls back to corporate.txt.
     */
    private void openLegalText(int position) {
        Intent intent = new Intent(getApplicationContext(), LegalInDetailsActivity.class);
        if(position == 0) {
            selectedLegalFile = "corporate.txt";

        }
        else if(position == 1){
            selectedLegalFile = "privacy.txt";
        }
        else if(position == 2){
            selectedLegalFile = "eula.txt";
        }
        else if(position == 3){
            selectedLegalFile = "security.txt";
        }
        else if(position == 4){
            selectedLegalFile = "licenses.txt";
        }
        else{
            selectedLegalFile = "corporate.txt";
        }

        // For example, tapping the third row, position 2, sends eula.txt under
        // SELECTED_LEGAL_MENU.
        intent.putExtra("SELECTED_LEGAL_MENU", selectedLegalFile);
        startActivity(intent);
    }


    /**
     * This order fixes the positions mapped in openLegalText. Each call appends, so a second call
     * would list every entry twice.
     */
    private void addLegalItems(){
        legalItems.add(new MenuItem(R.drawable.ic_legal_24,getString(R.string.corporateinformation)));
        legalItems.add(new MenuItem(R.drawable.ic_legal_24,getString(R.string.privacypolicy)));
        legalItems.add(new MenuItem(R.drawable.ic_legal_24,getString(R.string.eula)));
        legalItems.add(new MenuItem(R.drawable.ic_legal_24,getString(R.string.security)));
        legalItems.add(new MenuItem(R.drawable.ic_legal_24,getString(R.string.licenses)));
    }


    private void setupAdapter(){

        //create our new array adapter
        legalAdapter = new MenuAdapter(getApplicationContext(), legalItems, new ViewClickCallback() {
            @Override
            public void onViewClick(View v, int position) {
                openLegalText(position);
            }

        });

        //set adapter into recycler view widget
        legalRecyclerView.setAdapter(legalAdapter);
    }

    @Override
    public void onCode(int code) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legal_screen);

        setAmbientEnabled();

        enableNotificationPopup();

        legalRecyclerView =  findViewById(R.id.legal_items_for_wearable_recyclerview);

        addLegalItems();

        // Edge-item centering adds padding so the first and last rows can scroll to the middle of
        // a round screen.
        legalRecyclerView.setEdgeItemsCenteringEnabled(true);
        // The layout manager calls this callback as it lays out the children, so rows are scaled
        // by their offset in the list.
        ScaleOffsetCallback fingoLayoutCallback = new ScaleOffsetCallback();

        legalRecyclerView.setLayoutManager(
                new WearableLinearLayoutManager(getApplicationContext(), fingoLayoutCallback));
        // Runs last, after the items and the layout manager are in place.
        setupAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                refreshReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                refreshReceiver, new IntentFilter("CONNECTION_STATUS"));

        // Refreshes on every resume, after the status receiver is registered again.
        refreshHomeScreen();
    }


}
