/*
 * Host part, not app code: on a device a WebView reports getProgress() 100 once the page it loads
 * is in, before onPageFinished. Robolectric's WebView loads nothing and always reports 0, so this
 * shadow reports 100 once a URL has been loaded; the test then plays the page's callbacks.
 */
package com.siemens.notifier;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class LoadedWebViewShadow extends ShadowWebView {

    @Implementation
    protected int getProgress() {
        // Reports 0 before any loadUrl and 100 after it, so code waiting for full progress goes on
        // at once. The page's callbacks are still left to the test.
        return getLastLoadedUrl() == null ? 0 : 100;
    }
}
