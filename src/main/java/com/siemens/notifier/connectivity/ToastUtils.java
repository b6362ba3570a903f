package com.siemens.notifier.connectivity;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {

    /**
     * The toast is returned without being shown, so the caller must call show(). Both methods
     * depend on the toast view containing android.R.id.message.
     */
    public static Toast makeCenteredToast(Context context,int resId){
        Toast toast = Toast.makeText(context,resId, Toast.LENGTH_LONG);
        TextView v = toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.WHITE);
        v.setGravity(Gravity.CENTER);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    /**
     * Same white, centered, LENGTH_LONG styling as makeCenteredToast, but this shows the toast
     * immediately.
     */
    public static void showCenteredToast(Context context,String message){
        Toast toast = Toast.makeText(context,message, Toast.LENGTH_LONG);
        TextView v = toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.WHITE);
        v.setGravity(Gravity.CENTER);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
