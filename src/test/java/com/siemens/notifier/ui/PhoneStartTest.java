package com.siemens.notifier.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.siemens.notifier.R;
import com.siemens.notifier.WatchTestSupport;
import com.siemens.notifier.ui.activities.BaseActivity;
import com.siemens.notifier.ui.activities.SplashActivity;
import com.siemens.notifier.ui.fragments.NotificationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneStartTest {

    @Before
    public void setUp() {
        WatchTestSupport.installHost();
    }

    /** The README's start command: splash, then the main screen, saved as target/phone-main.png. */
    @Test
    public void splashOpensMainScreenWithItsTabs() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BaseActivity base = WatchTestSupport.next(splash, BaseActivity.class);
        WatchTestSupport.idle(500);
        assertTrue(splash.isFinishing());
        BottomNavigationView tabs = base.findViewById(R.id.bottom_navigation);
        assertEquals(3, tabs.getMenu().size());
        assertTrue(base.getSupportFragmentManager().findFragmentById(R.id.fragment_left) instanceof NotificationFragment);

        View root = base.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/phone-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
