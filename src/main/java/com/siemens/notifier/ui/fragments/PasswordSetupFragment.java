/*
 * Lets the user choose a numeric app password by typing it twice. On a match the password goes to
 * the local login data storage, the lock preferences are switched on, and the fragment leaves the
 * back stack. onCreateView builds two identical fields and a button, and savePassword reads both
 * fields. The two EditText fields are the only state the methods share.
 */
package com.siemens.notifier.ui.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.siemens.notifier.R;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.LocalLoginDataStorage;
import com.siemens.notifier.storage.LoginCredential;
import com.siemens.notifier.util.NotifierPreferences;

/**
 * Sets the app password: typed twice, stored encrypted, and from then on asked for by the app
 * lock (USE_PASSWORD with SECURITY_LEVEL 1).
 */
public class PasswordSetupFragment extends Fragment {

    private EditText passwordInput;
    private EditText confirmInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 24, 32, 24);
        passwordInput = newPasswordField();
        confirmInput = newPasswordField();
        layout.addView(passwordInput);
        layout.addView(confirmInput);
        Button saveButton = new Button(getContext());
        saveButton.setText(R.string.ok);
        saveButton.setOnClickListener(v -> savePassword());
        layout.addView(saveButton);
        return layout;
    }

    private EditText newPasswordField() {
        EditText field = new EditText(getContext());
        field.setHint(R.string.use_app_password);
        // Digits only, and the password variation masks what is typed.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return field;
    }

    private void savePassword() {
        String password = passwordInput.getText().toString();
        // Empty input or a mismatch, for example 1234 against 1243, shakes the confirm field and
        // stores nothing, so the preferences stay untouched.
        if (password.isEmpty() || !password.equals(confirmInput.getText().toString())) {
            confirmInput.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
            return;
        }
        // The cast expects the factory to return a LocalLoginDataStorage for this key; any other
        // type throws ClassCastException here.
        LocalLoginDataStorage storage = (LocalLoginDataStorage) DataStorageFactory.createDataStorage(
                "LOCAL_LOGIN_DATA_STORAGE", requireContext().getApplicationContext());
        // With no storage the method returns quietly: no password is kept and the lock flags stay
        // as they were.
        if (storage == null) {
            return;
        }
        storage.save(new LoginCredential(password));
        NotifierPreferences preferences = new NotifierPreferences(requireContext().getApplicationContext());
        // The flags are written only after save has returned, so this method never switches the
        // lock on without first storing the credential.
        preferences.setBoolean("USE_PASSWORD", true);
        preferences.setInt("SECURITY_LEVEL", 1);
        preferences.setBoolean("SET_PASSWORD_SELECTED", true);
        // Popping the back stack returns to the fragment shown before the form.
        getParentFragmentManager().popBackStack();
    }
}
