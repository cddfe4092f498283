/*
 * Robolectric tests that launch MainActivity and check what it does to the WebView its bridge
 * holds. They cover the first URL loaded, the WebView client and background colour, cache clearing
 * tied to a stored schema number, re-running a shell script on page events and on resume, sending
 * Google sign-in links to an outside activity, and forwarding oauth deep links to a completion
 * URL. Each test builds a fresh activity through launch, reaches the WebView through the bridge,
 * and inspects it with Robolectric shadows instead of a real browser.
 */
package pl.dorvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity is expected to paint this colour on the WebView and on the window decor view
     * behind it.
     */
    private static final int BACKGROUND = Color.rgb(247, 243, 238);

    /**
     * Runs before every test and registers a WebView provider package with the shadow, so WebView
     * code that asks for the current provider finds one.
     */
    @Before
    public void installWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /**
     * setup() moves the activity through create, start and resume, so the activity is live and its
     * launch load has already happened.
     */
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
        // The cast assumes the window background is a ColorDrawable; any other drawable type
        // throws here instead of failing the assertion.
        assertEquals(BACKGROUND, ((ColorDrawable) controller.get().getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void webViewCacheIsClearedOnceForEachNewerSchema() {
        // These preferences persist across the launches in this test, so each launch sees the
        // schema number the previous one stored.
        SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("dorvara_native", Context.MODE_PRIVATE);
        // With no stored value (default 0) the first launch clears the cache, including disk
        // files, and stores 7. A second launch at 7 does not clear, and rewinding the value to 6
        // makes the third launch clear again.
        assertTrue(shadowOf(webView(launch(new Intent(Intent.ACTION_MAIN)))).didClearCacheIncludeDiskFiles());
        assertEquals(7, preferences.getInt("webview_cache_schema", 0));
        assertFalse(shadowOf(webView(launch(new Intent(Intent.ACTION_MAIN)))).wasClearCacheCalled());
        preferences.edit().putInt("webview_cache_schema", 6).commit();
        assertTrue(shadowOf(webView(launch(new Intent(Intent.ACTION_MAIN)))).wasClearCacheCalled());
    }

    @Test
    public void shellScriptRunsAtLaunchOnPageEventsAndOnResumeAndStylesOnlyOnce() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        WebView webView = webView(controller);
        // The script captured at launch is the reference that every later event must re-run word
        // for word.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The style text is written only when the style is created, or the observer feeds itself.
        assertTrue(script.indexOf("style.textContent=") < script.indexOf("}", script.indexOf("if(!style){")));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (Runnable event : new Runnable[]{
            () -> client.onPageCommitVisible(webView, "https://marketplace.example"),
            () -> client.onPageFinished(webView, "https://marketplace.example"),
            () -> controller.pause().resume()}) {
            // Evaluating "0" first overwrites the last evaluated script, so the assertion proves
            // this event itself re-ran the shell script.
            webView.evaluateJavascript("0", null);
            event.run();
            assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void googleSignInOpensOutsideByBothOverloadsButTheSiteStaysInside() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        WebView webView = webView(controller);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The second URL checks that subdomains of accounts.google.com are also sent out.
        for (String url : new String[]{"https://accounts.google.com/o/oauth2", "https://foo.accounts.google.com/x"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
            // getNextStartedActivity removes the intent it returns, so each check consumes exactly
            // one started activity. The assertNull at the end therefore shows the site URLs
            // started nothing.
            assertEquals(Uri.parse(url), shadowOf(controller.get()).getNextStartedActivity().getData());
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://marketplace.example/shop")));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://marketplace.example/shop"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /**
     * The proxy handler returns the parsed Uri for every method, so only getUrl gives a meaningful
     * result; any other call would hand back a Uri.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void oauthCallbackIsForwardedAtLaunchAndWhenRunning() {
        // The link carries two tokens, an empty error and an unknown x. The expected URL keeps
        // only t1, drops the empty error and x, and puts flow after token.
        ActivityController<MainActivity> controller = launch(
            new Intent(Intent.ACTION_VIEW, Uri.parse("dorvara://oauth?flow=app&token=t1&error=&token=t2&x=1")));
        WebView webView = webView(controller);
        String complete = "https://marketplace.example/oauth/google/complete";
        assertEquals(complete + "?token=t1&flow=app", shadowOf(webView).getLastLoadedUrl());
        // After forwarding, the activity clears the intent's data.
        assertNull(controller.get().getIntent().getData());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dorvara://oauth?type=login&error=denied&token=t")));
        // The parameters arrive as type, error, token but leave as token, error, type.
        assertEquals(complete + "?token=t&error=denied&type=login", shadowOf(webView).getLastLoadedUrl());
        assertNull(controller.get().getIntent().getData());
        // A link whose host is not oauth is ignored, so the last loaded URL stays the same as
        // before.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dorvara://other?token=t")));
        assertEquals(complete + "?token=t&error=denied&type=login", shadowOf(webView).getLastLoadedUrl());
    }
}
