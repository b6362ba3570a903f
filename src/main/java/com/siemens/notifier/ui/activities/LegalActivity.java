/*
 * Shows the legal screen by hosting LegalFragment in the fragment container, adding it only on
 * first creation. showFragment swaps other fragments in on the back stack, and the toolbar is set
 * up on every resume.
 */
package com.siemens.notifier.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.siemens.notifier.R;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.ui.fragments.LegalFragment;

public class LegalActivity extends BaseConnectionActivity {
    /**
     * Tracks the fragment most recently added or swapped in.
     */
    Fragment legalFragment;

    private void setupToolbar() {
        initToolbar("", R.drawable.ic_back_white_24px, Severity.NONE);
        showToolbar();
    }

    /**
     * Ignores null. The replacement goes on the back stack, so back returns to the previous
     * fragment.
     */
    public void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        legalFragment = fragment;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_activity_layout);

        // If we are being re-created from a previous state, then we don't need
        // to add Fragments
        if (null == savedInstanceState) {
            addLegalFragment();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        setupToolbar();
    }

    /**
     * Added without a back-stack entry, so it stays as the base content beneath any swapped
     * fragments.
     */
    public void addLegalFragment() {
        legalFragment = new LegalFragment();

        getSupportFragmentManager().beginTransaction().add(R.id.fragment, legalFragment).commit();
    }
}
