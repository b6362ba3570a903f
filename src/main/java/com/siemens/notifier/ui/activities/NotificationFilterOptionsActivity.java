/*
 * Lets the user pick one severity filter (overview, alert, warning or information) for either the
 * notification list or the my-notifications tab, chosen by the MY_NOTIFICATION_TAB extra. The
 * current choice lives in selectedFilter: it is restored from saved instance state, or else from
 * the tab's SELECTED_* preference, and each touch on a row replaces it and redraws all four rows
 * through applySelectedFilter. The done button writes the choice to the tab's preference key,
 * notifies any registered NotificationListCallback and finishes. Back finishes without saving.
 */
package com.siemens.notifier.ui.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.siemens.notifier.R;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.registry.CallbackRegistry;
import com.siemens.notifier.ui.listeners.NotificationListCallback;
import com.siemens.notifier.util.NotifierPreferences;

public class NotificationFilterOptionsActivity extends BaseConnectionActivity implements View.OnClickListener,
    View.OnTouchListener {

  private TextView filterDoneButton;
  /**
   * True when the screen was opened for the my-notifications tab; it picks which pair of
   * preference keys is read and written.
   */
  private boolean myNotificationTab;
  ImageView overviewIcon, alertIcon, warningIcon, infoIcon;
  RelativeLayout overviewLayout, alertLayout, warningLayout, infoLayout;
  /**
   * Null until a stored or restored value exists; null and NONE both display the overview row as
   * selected.
   */
  Severity selectedFilter = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.filter_notification);
    bindViews();
    setTouchListeners();
    // In the two-pane layout the screen stays open when the user touches outside it.
    if (getResources().getBoolean(R.bool.twoPaneMode)) {
      setFinishOnTouchOutside(false);
    }
    Intent startOptionsActivityIntent = getIntent();
    if (startOptionsActivityIntent != null
        && startOptionsActivityIntent.hasExtra("MY_NOTIFICATION_TAB")) {
      myNotificationTab =
          startOptionsActivityIntent.getBooleanExtra("MY_NOTIFICATION_TAB", false);
    }
    NotifierPreferences preferences =
        new NotifierPreferences(this.getApplicationContext());
    String activeConnectionType =
        preferences.getString("ACTIVE_CONNECTION_TYPE");
    // The empty check keeps valueOf from receiving an empty name, which it would reject. INVISIBLE
    // hides the information row but keeps its space, so the other rows do not shift.
    if (myNotificationTab && !activeConnectionType.isEmpty() && ConnectionType.valueOf(activeConnectionType) == ConnectionType.LOCAL) {
      //hide information icon for local connection
      infoLayout.setVisibility(View.INVISIBLE);
    }
    // A recreated activity keeps the in-progress choice from the bundle instead of reloading the
    // stored preference.
    if (savedInstanceState != null) {
      selectedFilter =
          (Severity) savedInstanceState.getSerializable("CURRENTLY_SELECTED_NOTIFICATION_FILTER");
    } else {
      if (myNotificationTab) {
        // get saved filter
        if (preferences.getNotificationFilter("SELECTED_MY_NOTIFICATION_TYPE") != null) {
          selectedFilter =
              preferences.getNotificationFilter("SELECTED_MY_NOTIFICATION_TYPE");
          // Copies the stored filter to the PREVIOUS_ key when the screen opens, so that key holds
          // the value in effect before this visit.
          preferences.putNotificationFilter("PREVIOUS_MY_NOTIFICATION_TYPE", selectedFilter);
        }
      } else {
        if (preferences.getNotificationFilter("SELECTED_NOTIFICATION_TYPE") != null) {
          selectedFilter = preferences.getNotificationFilter("SELECTED_NOTIFICATION_TYPE");
          preferences.putNotificationFilter("PREVIOUS_NOTIFICATION_TYPE", selectedFilter);
        }
      }
    }
    // Runs in every case, so one row always shows as selected, with overview when nothing is
    // stored.
    applySelectedFilter();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keeps an unsaved selection across rotation; onCreate reads it back under the same key.
    outState.putSerializable("CURRENTLY_SELECTED_NOTIFICATION_FILTER", selectedFilter);
  }

  private void bindViews() {
    overviewIcon = findViewById(R.id.overview_imagview);
    alertIcon = findViewById(R.id.alert_imagview);
    warningIcon = findViewById(R.id.warning_imagview);
    infoIcon = findViewById(R.id.info_imagview);
    overviewLayout = findViewById(R.id.overview_rl);
    alertLayout = findViewById(R.id.alert_rl);
    warningLayout = findViewById(R.id.warning_rl);
    infoLayout = findViewById(R.id.info_rl);
    filterDoneButton = findViewById(R.id.filter_done_option);
    filterDoneButton.setOnClickListener(this);
  }

  private void setTouchListeners() {
    overviewLayout.setOnTouchListener(this);
    alertLayout.setOnTouchListener(this);
    warningLayout.setOnTouchListener(this);
    infoLayout.setOnTouchListener(this);
  }

  private void applySelectedFilter() {
    if (selectedFilter != null) {
      // NONE and any unlisted severity fall to the overview style, the same as a null filter.
      switch (selectedFilter) {
        case ALERT:
          selectAlertFilter();
          break;
        case WARNING:
          selectWarningFilter();
          break;
        case INFORMATION:
          selectInformationFilter();
          break;
        case NONE:
        default:
          selectOverviewFilter();
      }
    } else {
      selectOverviewFilter();
    }
  }

  private void selectOverviewFilter() {

    // Exactly one row is pressed; the colored circle and colored icon mark it, and the other rows
    // get light grey circles with dark grey outline icons.
    setFilterPressed(true, false, false, false);
    updateFilterIcons(ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_petrol), R.drawable.ic_overview_white_24px,
        ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_severety_alert_outline_dark_gray_24px,
        ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_severety_warning_outline_dark_gray_24px,
        ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_severety_info_outline_dark_gray_24px
    );
  }

  private void selectAlertFilter() {
    // Alert is shown with a red circle and red icon, and the overview icon switches to its black
    // variant.
    setFilterPressed(false, true, false, false);
    updateFilterIcons(ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_overview_black_24px, ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_red),
        R.drawable.ic_severety_alert_outline_red_24px, ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_severety_warning_outline_dark_gray_24px, ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_severety_info_outline_dark_gray_24px
    );
  }

  private void selectWarningFilter() {
    // Warning is shown with a yellow circle and icon; the other rows use the unselected style.
    setFilterPressed(false, false, true, false);
    updateFilterIcons(ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_overview_black_24px, ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_severety_alert_outline_dark_gray_24px, ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_yellow),
        R.drawable.ic_severety_warning_outline_yellow_24px, ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_severety_info_outline_dark_gray_24px
    );
  }

  private void selectInformationFilter() {
    // Information is shown with a blue circle and icon; the other rows use the unselected style.
    setFilterPressed(false, false, false, true);
    updateFilterIcons(ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_overview_black_24px, ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_severety_alert_outline_dark_gray_24px, ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_light_grey),
        R.drawable.ic_severety_warning_outline_dark_gray_24px, ContextCompat
            .getDrawable(getApplicationContext(), R.drawable.circle_blue),
        R.drawable.ic_severety_info_outline_blue_24px
    );
  }

  /**
   * Takes one background and one image resource per row, in the order overview, alert, warning,
   * information.
   */
  private void updateFilterIcons(Drawable overviewBackground, int overviewBackgroundImageResource,
                                 Drawable alertBackground, int alertBackgroundImageResource,
                                 Drawable warningBackground, int warningBackgroundImageResource,
                                 Drawable infoBackground, int infoBackgroundImageResource) {
    overviewIcon.setBackground(overviewBackground);
    overviewIcon.setImageResource(overviewBackgroundImageResource);
    alertIcon.setBackground(alertBackground);
    alertIcon.setImageResource(alertBackgroundImageResource);
    warningIcon.setBackground(warningBackground);
    warningIcon.setImageResource(warningBackgroundImageResource);
    infoIcon.setBackground(infoBackground);
    infoIcon.setImageResource(infoBackgroundImageResource);
  }

  /**
   * The pressed state is kept as the visible selection marker, because onTouch consumes the events
   * that would normally clear it.
   */
  private void setFilterPressed(boolean overview, boolean alert, boolean warning, boolean info) {
    overviewLayout.setPressed(overview);
    alertLayout.setPressed(alert);
    warningLayout.setPressed(warning);
    infoLayout.setPressed(info);
  }

  /**
   * Finishes when the stored filter equals the current selection. It does not return a value, so
   * onClick still saves and notifies after it, because finish only schedules closing.
   */
  private void finishIfFilterUnchanged(String filterKey) {
    Severity savedFilter = null;
    NotifierPreferences preferences =
        new NotifierPreferences(this.getApplicationContext());
    if (preferences.getNotificationFilter(filterKey)
        != null) {
      savedFilter = preferences.getNotificationFilter(filterKey);
    }
    // A missing stored filter never matches, even when nothing is selected.
    if (savedFilter != null && savedFilter.equals(selectedFilter)) {
      finishWithFilterResult();
    }
  }

  @Override
  public void onBackPressed() {
    // Leaves the stored preference unchanged, so the selection made on this screen is discarded.
    finishWithFilterResult();
  }

  private void refreshFilterOptions() {
    // Resets the toolbar title on every resume.
    initToolbar(getResources().getString(R.string.list_settings), 0, Severity.NONE);
    showToolbar();
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshFilterOptions();
  }

  private void finishWithFilterResult() {
    // A result is set only in dialog presentation; otherwise the caller gets the default result.
    if (isShownAsDialog()) {
      Intent result = new Intent();
      result.putExtra("FILTER_OPTION_DIALOG", false);
      setResult(RESULT_OK, result);
    }
    finish();
  }

  @Override
  public void onClick(View clickedView) {
    // The callback comes from a shared registry and may be absent; it is checked before use below.
    NotificationListCallback callback = CallbackRegistry.getInstance().getNotificationListCallback();
    if (myNotificationTab) {
      finishIfFilterUnchanged("SELECTED_MY_NOTIFICATION_TYPE");
    } else {
      finishIfFilterUnchanged("SELECTED_NOTIFICATION_TYPE");
    }
    NotifierPreferences preferences =
        new NotifierPreferences(this.getApplicationContext());
    // The current selection is saved as is, which may be null if no filter was ever stored or
    // touched.
    if (myNotificationTab) {
      //save preference
      preferences.putNotificationFilter("SELECTED_MY_NOTIFICATION_TYPE", selectedFilter);
    } else {
      preferences.putNotificationFilter("SELECTED_NOTIFICATION_TYPE", selectedFilter);
    }
    if (callback != null) {
      // Lets the notification list re-filter itself now that the preference holds the new value.
      callback.onFilterChanged();
    }
    finishWithFilterResult();
  }


  @Override
  public void setDisconnectedUiState() {
    // In the two-pane layout the base class's disconnected UI is skipped for this screen.
    boolean wideLayout = getResources().getBoolean(R.bool.twoPaneMode);
    if (!wideLayout) {
      super.setDisconnectedUiState();
    }
  }

  @Override
  public void setConnectedUiState() {
    // The same two-pane rule applies to the connected state.
    boolean wideLayout = getResources().getBoolean(R.bool.twoPaneMode);
    if (!wideLayout) {
      super.setConnectedUiState();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Any touch event on a row, not only a completed tap, changes the selection. The overview row
    // reaches the default branch and becomes NONE.
    switch (v.getId()) {
      case R.id.alert_rl:
        selectedFilter = Severity.ALERT;
        break;
      case R.id.warning_rl:
        selectedFilter = Severity.WARNING;
        break;
      case R.id.info_rl:
        selectedFilter = Severity.INFORMATION;
        break;
      default:
        selectedFilter = Severity.NONE;
    }
    applySelectedFilter();
    // Returning true consumes the event, so the rows get no click handling of their own.
    return true;
  }
}
