package pl.dorvara.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Raising this value makes every install with a lower stored value clear its cache once on
     * next launch; fresh installs read the default 0, so they clear too.
     */
    private static final int WEBVIEW_CACHE_SCHEMA = 7;
    // Marks the page as running in the native shell, hides the market nav and keeps the public header and logo sized.
    private static final String NATIVE_SHELL_SCRIPT =
        "(function(){"
        + "function normalizeDorvaraShell(){"
        + "document.documentElement.setAttribute('data-dorvara-native','true');"
        + "var head=document.head||document.documentElement;"
        + "var style=document.getElementById('dorvara-native-shell-style');"
        + "if(!style){style=document.createElement('style');style.id='dorvara-native-shell-style';head.appendChild(style);"
        + "style.textContent='[data-market-nav]{display:none!important}[data-public-header]{display:block!important;box-sizing:border-box!important;width:100%!important;max-width:100vw!important;overflow:hidden!important}[data-public-header] .public-brand-mark,[data-public-header] .public-brand-mark img{width:38px!important;height:38px!important;min-width:38px!important;max-width:38px!important;object-fit:cover!important;flex:0 0 38px!important}';}"
        + "var headers=document.querySelectorAll('[data-public-header],[data-market-nav],header.public-header,header.market-nav');"
        + "headers.forEach(function(header){"
        + "var keepVisible=header.matches('[data-public-header],header.public-header');"
        + "if(!keepVisible){header.hidden=true;header.setAttribute('aria-hidden','true');header.style.setProperty('display','none','important');return;}"
        + "header.hidden=false;header.removeAttribute('aria-hidden');header.style.removeProperty('display');header.style.setProperty('box-sizing','border-box');header.style.setProperty('max-width','100vw');header.style.setProperty('overflow','hidden');"
        + "header.querySelectorAll('.public-brand-mark,.market-logo-mark,.public-brand-mark img,.market-logo-mark img').forEach(function(mark){"
        + "mark.style.setProperty('width','38px','important');"
        + "mark.style.setProperty('height','38px','important');"
        + "mark.style.setProperty('min-width','38px','important');"
        + "mark.style.setProperty('max-width','38px','important');"
        + "mark.style.setProperty('object-fit','contain','important');"
        + "mark.style.setProperty('flex','0 0 38px','important');"
        + "});"
        + "});"
        + "}"
        + "normalizeDorvaraShell();"
        + "if(!window.__dorvaraNativeShellObserver){"
        + "window.__dorvaraNativeShellObserver=new MutationObserver(normalizeDorvaraShell);"
        + "window.__dorvaraNativeShellObserver.observe(document.documentElement,{childList:true,subtree:true});"
        + "}"
        + "})();";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int background = ContextCompat.getColor(this, R.color.dorvaraWindowBackground);
        getWindow().setBackgroundDrawable(new ColorDrawable(background));
        Bridge bridge = getBridge();
        // Without a bridge or WebView, the cache check, the client and the launch-intent OAuth
        // handling are all skipped.
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        webView.setBackgroundColor(background);
        SharedPreferences preferences = getSharedPreferences("dorvara_native", MODE_PRIVATE);
        // Clear the WebView cache once whenever the stored schema is older than the current one.
        if (preferences.getInt("webview_cache_schema", 0) < WEBVIEW_CACHE_SCHEMA) {
            webView.clearCache(true);
            // The schema is stored only after clearing, so later launches skip the clear until the
            // constant grows again.
            preferences.edit().putInt("webview_cache_schema", WEBVIEW_CACHE_SCHEMA).apply();
        }
        // Subclassing BridgeWebViewClient keeps Capacitor's own URL and page handling, since every
        // override calls super.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request overload runs on newer Android versions and the String overload
                // below on older ones; both share the same Google check, and returning true stops
                // the WebView from loading the URL.
                Uri url = request != null ? request.getUrl() : null;
                if (openGoogleOAuthExternally(url)) return true;
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = url != null ? Uri.parse(url) : null;
                if (openGoogleOAuthExternally(uri)) return true;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Injected at both commit and finish; the script reuses its style element by id
                // and its MutationObserver through a window flag, so repeated runs add neither
                // twice.
                normalizeNativeShell(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                normalizeNativeShell(view);
            }
        });
        // Runs once right away against whatever document the WebView holds before the first
        // callback.
        normalizeNativeShell(webView);
        handleOAuthIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return this intent instead of the
        // launch one.
        setIntent(intent);
        handleOAuthIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bridge bridge = getBridge();
        if (bridge != null && bridge.getWebView() != null) {
            normalizeNativeShell(bridge.getWebView());
        }
    }

    private void normalizeNativeShell(WebView webView) {
        // The script's return value is ignored because no callback is passed.
        webView.evaluateJavascript(NATIVE_SHELL_SCRIPT, null);
    }

    // Google sign-in pages are opened in an external browser instead of the WebView.
    private boolean openGoogleOAuthExternally(Uri url) {
        // Only https URLs qualify; http or null URLs keep loading in the WebView.
        if (url == null || !"https".equalsIgnoreCase(url.getScheme())) return false;
        String host = url.getHost();
        // "accounts.google.com" matches in any case, and "x.accounts.google.com" matches through
        // endsWith, which is case-sensitive, while "myaccounts.google.com" fails because of the
        // leading dot.
        if (host == null || !(host.equalsIgnoreCase("accounts.google.com") || host.endsWith(".accounts.google.com"))) return false;
        startActivity(new Intent(Intent.ACTION_VIEW, url));
        return true;
    }

    // Forwards the dorvara://oauth callback parameters to the web completion page.
    private void handleOAuthIntent(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null || !"dorvara".equalsIgnoreCase(uri.getScheme()) || !"oauth".equalsIgnoreCase(uri.getHost())) return;
        Bridge bridge = getBridge();
        if (bridge == null || bridge.getWebView() == null) return;
        Uri.Builder target = Uri.parse("https://marketplace.example/oauth/google/complete").buildUpon();
        for (String key : new String[]{"token", "error", "type", "flow"}) {
            String value = uri.getQueryParameter(key);
            if (value != null && !value.isEmpty()) target.appendQueryParameter(key, value);
        }
        bridge.getWebView().loadUrl(target.build().toString());
        // Clearing the data makes any later call with this same Intent object return at the scheme
        // check, so the callback is not loaded twice.
        intent.setData(null);
    }
}
