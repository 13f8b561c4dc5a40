/*
 * Shows a full-screen dialog whose WebView opens an OAuth authorization page built from the
 * constructor arguments, and watches navigation for the redirect URI. When the redirect arrives,
 * the code is taken from the URL and exchanged through InstagramApiService, first for a
 * short-lived token and then for a long-lived one, which goes to the listener before the dialog
 * dismisses itself. Redirects carrying an error go to the listener's onError instead. Calls run in
 * order: the constructor fixes the URL, then onCreate sets the layout and configures and loads the
 * WebView, and the nested client drives the exchange and toggles the progress bar as pages start
 * and finish.
 */
package com.zenvatia.photokit.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenvatia.photokit.R;
import com.zenvatia.photokit.network.InstagramApiService;

import io.reactivex.schedulers.Schedulers;

public class InstagramLoginDialog extends Dialog {
    /**
     * Receives the outcome of the login: onSuccess gets the long-lived access token, and onError
     * gets a redirect error value, a page error or a failure message from the token exchange.
     */
    public interface OnSourceCodeRetrievalListener {
        void onSuccess(String token);

        void onError(String errorMessage);
    }

    private static final String TAG = "Login_Dialog";

    private final String mAuthUrl;
    private final String mClientId;
    private final String mSecret;

    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * Prefix that redirect URLs are matched against, and also the redirect_uri sent in both the
     * authorization URL and the token request.
     */
    private final String mRedirectUri;

    private final OnSourceCodeRetrievalListener mListener;

    public InstagramLoginDialog(Context context,
                                String accessCodeUrl,
                                String clientId,
                                String secret,
                                String redirectUri,
                                OnSourceCodeRetrievalListener listener) {
        super(context, android.R.style.Theme_Light_NoTitleBar);
        mAuthUrl = accessCodeUrl + "?client_id=" + clientId + "&redirect_uri=" +
                redirectUri + "&scope=user_profile," + "user_media" +
                "&response_type=code";
        mClientId = clientId;
        mSecret = secret;
        mListener = listener;
        mRedirectUri = redirectUri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setUpWebView, because the progress bar and WebView are looked up in
        // this layout.
        setContentView(R.layout.dialog_sourcelogin);

        setUpWebView();
    }

    private void setUpWebView() {
        mProgressBar = findViewById(R.id.progress_bar_webview);
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView = findViewById(R.id.webview);

        // The client is installed before loadUrl so that even the first navigation is checked for
        // the redirect.
        mWebView.setWebViewClient(new SourceWebViewClient());
        // Fit content to window
        mWebView.setInitialScale(0);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.loadUrl(mAuthUrl);
    }

    private class SourceWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL that starts with the redirect URI is handled here, and returning true keeps
            // the WebView from loading it; any other URL returns false and loads normally.
            if (url.startsWith(mRedirectUri)) {
                String urls[];
                if (url.contains("code=")) {
                    urls = url.split("code=");
                    getAccessToken(urls[1].substring(0, urls[1].length() - 2));
                } else if (url.contains("token")) {
                    urls = url.split("=")[1].split("&");
                    getAccessToken(urls[0]);
                } else if (url.contains("error")) {
                    urls = url.split("=");
                    mListener.onError(urls[urls.length - 1]);
                }

                // Also returned for a redirect URL that matches none of the three branches, so
                // such a URL is never loaded.
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The listener hears about the failure before the dialog is dismissed.
            mListener.onError(error.toString());
            dismiss();
            Log.d(TAG, "Page error: " + error.toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void clearCacheHistoryAndFormData() {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();
    }

    /**
     * Exchanges the code with grant type "authorization_code", and concatMap then feeds the
     * resulting short token into the "ig_exchange_token" request, so the second call starts only
     * after the first succeeds. Work is subscribed on the io scheduler. The listener gets the
     * long-lived token, or a failure from either step, and the dialog is dismissed in both cases.
     */
    private void getAccessToken(final String code) {
        InstagramApiService service = InstagramApiService.retrofit.create(InstagramApiService.class);

        service.getAccessToken(mClientId, mSecret,
                "authorization_code", mRedirectUri, code)
                .subscribeOn(Schedulers.io())
                .concatMap(accessToken -> service.getLongLifeAccessToken("ig_exchange_token", mSecret, accessToken.getAccessToken()))
                .subscribe(accessToken -> {
                    mListener.onSuccess(accessToken.getAccessToken());
                    dismiss();
                }, throwable -> {
                    mListener.onError(throwable.getMessage());
                    dismiss();
                });
    }
}
