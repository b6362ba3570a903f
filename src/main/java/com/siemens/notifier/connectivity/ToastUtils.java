package com.siemens.notifier.connectivity;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {

    /**
     * The toast is returned without being shown, so the caller must call show(). Both methods
     * style the toast view's android.R.id.message where the toast has a view; a text toast of an
     * app targeting API 30 or higher has none and keeps the system's style.
     */
    public static Toast makeCenteredToast(Context context,int resId){
        Toast toast = Toast.makeText(context,resId, Toast.LENGTH_LONG);
        if (toast.getView() != null) {
            TextView v = toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.WHITE);
            v.setGravity(Gravity.CENTER);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    /**
     * Same white, centered, LENGTH_LONG styling as makeCenteredToast, but this shows the toast
     * immediately.
     */
    public static void showCenteredToast(Context context,String message){
        Toast toast = Toast.makeText(context,message, Toast.LENGTH_LONG);
        if (toast.getView() != null) {
            TextView v = toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.WHITE);
            v.setGravity(Gravity.CENTER);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
