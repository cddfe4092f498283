package pl.dorvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int BACKGROUND = Color.rgb(247, 243, 238);

    @Before
    public void installWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    @Test
    public void launchLoadsTheSiteWithTheShellClientOnThePaintedBackground() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        WebView webView = webView(controller);
        assertEquals("https://marketplace.example", shadowOf(webView).getLastLoadedUrl());
        assertSame(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
        assertEquals(BACKGROUND, shadowOf(webView).getBackgroundColor());
        assertEquals(BACKGROUND, ((ColorDrawable) controller.get().getWindow().getDecorView().getBackground()).getColor());
    }
}
