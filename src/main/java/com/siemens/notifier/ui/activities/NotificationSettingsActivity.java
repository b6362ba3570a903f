/*
 * Walks the user through notification settings in up to two fragment steps shown in the
 * startup_fragment container, switching between a Next and a Done button to match. onCreate picks
 * the starting step from whether push notifications are enabled and from the stored connection
 * type. Back is ignored, so only Done or the toolbar navigation closes the screen.
 */
package com.siemens.notifier.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.notification.NotificationDispatcher;
import com.siemens.notifier.ui.fragments.NotificationSettingsFirstStepFragment;
import com.siemens.notifier.ui.fragments.NotificationSettingsSecondStepFragment;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;

public class NotificationSettingsActivity extends BaseConnectionActivity implements
    View.OnClickListener {

  private TextView nextButton, doneButton;

  /**
   * Overridden with an empty body so the back key neither closes the screen nor pops the fragment
   * steps.
   */
  @Override
  public void onBackPressed() {
    // no action
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.done_option) {
      finish();

    } else if (v.getId() == R.id.next_option) {
      // Next moves to the second step, which shows only Done.
      showDoneStep();
    }else {
      Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }
  }

  private void showDoneStep() {
    Fragment secondStepFragment = new NotificationSettingsSecondStepFragment();
    showFragment(secondStepFragment);
    nextButton.setVisibility(View.GONE);
    doneButton.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notification_settings_layout);
    setupToolbar();
    bindButtons();
    boolean isReceivingPushNotificationEnabled =
        new NotificationDispatcher(this.getApplicationContext())
            .isPushNotificationEnabled();
    // Uses the connection type store inherited from the base class and creates it only when it has
    // not been set.
    if (connectionTypeStore == null) {
      connectionTypeStore = new ConnectionTypeStore(this.getApplicationContext());
    }
    ConnectionType activeConnectionType =
        connectionTypeStore.getConnectionType();
    // With push enabled and a MINDSPHERE connection, no step fragment is added here and the
    // buttons keep their layout defaults. With push enabled and any other type, the screen starts
    // at the second step.
    if (isReceivingPushNotificationEnabled) {
      if (activeConnectionType != ConnectionType.MINDSPHERE) {
        showDoneStep();
      }
    } else {
      showFirstStep();
    }
  }

  private void setupToolbar() {
    initToolbar("", 0, Severity.NONE);
    showToolbar();
    getToolbar().setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });
  }


  /**
   * Shows the first settings step. For a MindSphere connection only the "Done" button is
   * displayed; otherwise "Next" is displayed and leads to the second step.
   **/

  private void showFirstStep() {
    Fragment firstStepFragment = new NotificationSettingsFirstStepFragment();
    showFragment(firstStepFragment);
    if (connectionTypeStore == null) {
      connectionTypeStore = new ConnectionTypeStore(this.getApplicationContext());
    }
    // For MINDSPHERE the first step is also the last, so Done replaces Next.
    if (connectionTypeStore.getConnectionType().equals(ConnectionType.MINDSPHERE)) {
      nextButton.setVisibility(View.GONE);
      doneButton.setVisibility(View.VISIBLE);
    } else {
      nextButton.setVisibility(View.VISIBLE);
      doneButton.setVisibility(View.GONE);
    }
  }

  private void bindButtons() {
    doneButton = findViewById(R.id.done_option);
    doneButton.setOnClickListener(this);
    nextButton = findViewById(R.id.next_option);
    nextButton.setOnClickListener(this);
  }

  public boolean showFragment(Fragment newFragment) {
    // Each fragment gets a FROM_NOTIFICATION_SETTINGS argument and replaces the current one in
    // startup_fragment. The transaction is added to the back stack, and false is returned only for
    // a null fragment.
    if (newFragment != null) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("FROM_NOTIFICATION_SETTINGS", true);
      newFragment.setArguments(bundle);
      getSupportFragmentManager().beginTransaction().replace(R.id.startup_fragment, newFragment)
          .addToBackStack(null).commit();
      return true;
    }
    return false;
  }
}
