/*
 * Lets the user pick one IP octet from 0 to 255 on a NumberPicker, starting from the value passed
 * in under IPADDRESS_VALUE. The choice is returned to the caller as an int result under the same
 * key.
 */
package com.siemens.notifier.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.siemens.notifier.R;
import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connectivity.Logger;

import java.lang.reflect.Field;

/** EditServerIPActivity class
 *
 * @description: This class is responsible for displaying a number picker to edit one part of a server IP address.
 * *
 */
public class EditServerIPActivity extends WatchBaseActivity implements RetryIntervals {


	/**
	 * Changes the divider by setting NumberPicker's private mSelectionDivider field through
	 * reflection; if no such field exists, nothing changes, and errors are only printed.
	 */
	private void setDividerColor(NumberPicker picker, int color) {
		final Field[] pickerFields = NumberPicker.class.getDeclaredFields();

		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					ColorDrawable colorDrawable = new ColorDrawable(color);
					pf.set(picker, colorDrawable);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	public void onCode(int from) {
		Logger.log("SonarQube_Log","No need to implementation here as per current requirements");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_edit_server_ip);
		setAmbientEnabled();
		Bundle bundle = getIntent ().getExtras ();
		// The value arrives as a String; an empty string leaves the picker at its default, and a
		// non-numeric one makes parseInt throw.
		String iPAddressValue = bundle.getString ("IPADDRESS_VALUE");

		NumberPicker npc = findViewById (R.id.numberPicCtrl);
		// The range must be set before setValue, or values above the default maximum would be
		// clamped.
		npc.setMinValue (0);
		npc.setMaxValue (255);
		if (!iPAddressValue.isEmpty ()){
			npc.setValue (Integer.parseInt (iPAddressValue));
		}
		setDividerColor(npc,getResources().getColor(R.color.noticol_lightgrey,null));
	}

	@Override
	public void refreshConnectionState() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These inherited status layouts are hidden each time the picker screen resumes.
		pendingNotificationLayout.setVisibility (View.GONE);
		wifiOrBatteryLayout.setVisibility (View.GONE);
	}

	public void sendSelectedValue(View view) {
		Intent returnIntent = new Intent ();
		NumberPicker npc = findViewById (R.id.numberPicCtrl);
		// The result is an int, although the incoming value under the same key is read as a
		// String.
		returnIntent.putExtra ("IPADDRESS_VALUE",npc.getValue ());
		setResult (Activity.RESULT_OK, returnIntent);
		finish();
	}

}
