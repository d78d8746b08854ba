package app.activation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.enums.AstUrlBlockedReason;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A web view of the SDK (AstSdk.openWebView): it loads only URLs whose host the whitelist
 * (regular expressions) and the native side allow, reports others as onUrlBlocked, and shows the
 * error page when a page cannot be loaded. Its traffic goes through the SDK's proxy
 * (WebViewProxy).
 */
public final class WebViewController {
    private static final String TAG = LogHelper.tagFor(WebViewController.class);

    private final WebView view;
    private final HashSet<String> whitelist;
    private final LoggingSdkListener sdkListener;
    private final AstWebViewListener webViewListener;
    private String errorPage;

    /**
     * The declared exceptions are those AstSdkImpl maps to its web view error codes.
     */
    public WebViewController(Activity activity, HashSet<String> whitelist, LoggingSdkListener sdkListener, AstWebViewListener webViewListener)
            throws UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            ClassNotFoundException, IllegalAccessException {
        this.whitelist = whitelist;
        this.sdkListener = sdkListener;
        this.webViewListener = webViewListener;
        view = new WebView(activity);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return block(url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                if (block(url)) {
                    webView.stopLoading();
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                LogHelper.LOG.tag(TAG).text("page error").arg(errorCode).appendUrl(failingUrl).log();
                showErrorPage();
            }
        });
        WebViewProxy.attachWebView(view);
    }

    private boolean isAllowed(String url) {
        if (url == null || url.startsWith("about:") || url.startsWith("data:")) {
            return true;
        }
        for (String entry : whitelist) {
            if (Pattern.matches(entry, url)) {
                return WebViewProxy.isHostAllowed(url);
            }
        }
        return false;
    }

    private boolean block(String url) {
        if (isAllowed(url)) {
            return false;
        }
        LogHelper.LOG.tag(TAG).text("blocked").appendUrl(url).log();
        sdkListener.onUrlBlocked(url, AstUrlBlockedReason.WHITE_LIST_ERROR);
        return true;
    }

    private void showErrorPage() {
        if (errorPage != null && errorPage.matches("(?i)https?://.*")) {
            view.loadUrl(errorPage);
        } else {
            view.loadData(String.valueOf(errorPage), "text/plain", "UTF-8");
        }
    }

    /**
     * The page shown when a page cannot be loaded: a URL, or a text shown as it is.
     */
    public void setErrorPage(String errorPage) {
        this.errorPage = errorPage;
    }

    /**
     * Loads the URL, with the locale as Accept-Language; a blocked URL is not loaded.
     */
    public void load(String url, String locale) {
        if (block(url)) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (locale != null) {
            headers.put("Accept-Language", locale);
        }
        view.loadUrl(url, headers);
    }

    public WebView getView() {
        return view;
    }

    public void destroy() {
        WebViewProxy.detachWebView(view);
        view.destroy();
    }
}
