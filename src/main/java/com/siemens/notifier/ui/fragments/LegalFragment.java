/*
 * One fragment class serves both the legal menu and a single text page, chosen by the
 * "SELECTED_LEGAL_MENU" argument. With no argument it lists the titles. A tap replaces it with a
 * new instance whose argument names the asset file, which onCreateView reads and shows in a
 * scrolling text view.
 */
package com.siemens.notifier.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The legal entries (corporate information, privacy policy, EULA, security, licenses); a tap
 * shows the text of the entry from the app assets, as the watch's legal screens do.
 */
public class LegalFragment extends Fragment {

    /**
     * Parallel to LEGAL_TITLES: a tap on row i opens LEGAL_FILES[i], so row 1, the privacy policy
     * title, opens "privacy.txt". Both arrays need the same length and order.
     */
    private static final String[] LEGAL_FILES = {"corporate.txt", "privacy.txt", "eula.txt", "security.txt", "licenses.txt"};
    private static final int[] LEGAL_TITLES = {R.string.corporateinformation, R.string.privacypolicy, R.string.eula,
            R.string.security, R.string.licenses};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String selectedLegal = getArguments() != null ? getArguments().getString("SELECTED_LEGAL_MENU") : null;
        if (selectedLegal != null) {
            ScrollView scrollView = new ScrollView(getContext());
            TextView textView = new TextView(getContext());
            // These padding values are pixels, not dp.
            textView.setPadding(32, 24, 32, 24);
            textView.setText(readAsset(selectedLegal));
            scrollView.addView(textView);
            return scrollView;
        }
        ListView listView = new ListView(getContext());
        String[] titles = new String[LEGAL_TITLES.length];
        for (int i = 0; i < LEGAL_TITLES.length; i++) {
            titles[i] = getString(LEGAL_TITLES[i]);
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, view, position, id) -> showLegalText(LEGAL_FILES[position]));
        return listView;
    }

    private void showLegalText(String fileName) {
        LegalFragment textFragment = new LegalFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SELECTED_LEGAL_MENU", fileName);
        textFragment.setArguments(bundle);
        // Replacing the container named by getId() and adding to the back stack lets back return
        // to the menu.
        getParentFragmentManager().beginTransaction().replace(getId(), textFragment)
                .addToBackStack(null).commit();
    }

    private String readAsset(String fileName) {
        StringBuilder text = new StringBuilder();
        try (InputStream inputStream = getResources().getAssets().open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line ends, so each line gets '\n' back, the last one included.
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            // On a read error the text gathered so far, possibly empty, is still returned and
            // shown; the failure is only logged.
            Logger.log("LegalFragment", "readAsset " + fileName + " " + e.getMessage());
        }
        return text.toString();
    }
}
