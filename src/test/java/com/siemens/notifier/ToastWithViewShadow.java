/*
 * Host part, not app code: on a device a text toast built by Toast.makeText carries the
 * framework's view with android.R.id.message (the app targets SDK 29), and the app styles that
 * view. Robolectric's toast has no view, so this shadow gives it one.
 */
package com.siemens.notifier;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ToastWithViewShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Robolectric's own toast is built first so it keeps its usual setup. It then gets a
        // FrameLayout holding a TextView with android.R.id.message and the same text, the view the
        // app looks up to style.
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        FrameLayout view = new FrameLayout(context);
        view.addView(message);
        toast.setView(view);
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // The resource form resolves the text and goes through the CharSequence overload, so both
        // kinds of call get the view.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
