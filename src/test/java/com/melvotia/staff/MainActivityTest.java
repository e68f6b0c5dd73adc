package com.melvotia.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithBothPluginsAndPadsThePageForInsets() throws Exception {
        Page page = new Page();
        assertNotNull(page.activity.getBridge().getPlugin("LocalPlate"));
        assertNotNull(page.activity.getBridge().getPlugin("WechatPayment"));
        assertEquals("public", page.activity.getBridge().getServerBasePath());
        assertEquals(page.activity.getBridge().getAppUrl(), shadowOf(page.webView).getLastLoadedUrl());
        page.activity.getAssets().open("public/index.html").close();

        View parent = (View) page.webView.getParent();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900)).build();
        ViewCompat.dispatchApplyWindowInsets(parent, insets);
        assertEquals(30, parent.getPaddingLeft());
        assertEquals(24, parent.getPaddingTop());
        assertEquals(900, parent.getPaddingBottom());
        ViewCompat.dispatchApplyWindowInsets(parent, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(48, parent.getPaddingBottom());
    }
}
