/*
 * Shows a web page in a WebView, with JavaScript and DOM storage turned on and a progress bar that
 * hides itself at 100. The URL, toolbar title and colour are set through setters before the view
 * is built. onCreateView loads the URL and stores it in a static field. Each link followed later
 * is compared with that stored URL to decide whether it gets the Authorization header. onResume
 * and onPause are passed on to the WebView, and onDestroyView destroys it.
 */
package com.bratebex.listen.controller.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.utils.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A web page inside the main screen. Pages get the APP_VIEW header, and the user's session
 * (Authorization) header on the first page and on links within its origin.
 */
public class BrowserFragment extends ListenFragment {

    /**
     * Static, so it is shared by every page. It holds the first URL a page loads, not the links
     * followed afterwards, so origin checks always compare against that first URL.
     */
    protected static String currentWebsiteURL;

    private String url;
    private String title;
    /**
     * 0 keeps the toolbar's own colour.
     */
    private int headerColor = 0;

    /**
     * Created with the view and destroyed in onDestroyView; onResume and onPause expect it to
     * exist.
     */
    private WebView webView;

    public static BrowserFragment newInstance() {
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static String getCurrentWebsiteURL() {
        return currentWebsiteURL;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_browser, container, false);
        final ProgressBar prgLoading = rootView.findViewById(R.id.prgLoading);
        webView = rootView.findViewById(R.id.webPage);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                prgLoading.setProgress(progress);
                // For example, progress 40 shows the bar at 40, and progress 100 hides it.
                prgLoading.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Every link is loaded in this same WebView and gets freshly built headers.
                // Returning true stops the WebView's own load of the link, which would go without
                // these headers.
                view.loadUrl(link, getHeaders(isSameOriginAsCurrent(link)));
                return true;
            }
        });
        // With no URL set, the WebView stays empty and currentWebsiteURL keeps its previous value.
        if (url != null) {
            currentWebsiteURL = url;
            webView.loadUrl(url, getHeaders(true));
            AnalyticsManager.getInstance().sendPageView("/web/?url=", url);
        }
        return rootView;
    }

    private Map<String, String> getHeaders(boolean withSession) {
        Map<String, String> headers = new HashMap<>();
        // APP_VIEW is added to every load this page makes.
        headers.put("APP_VIEW", "true");
        String authorizationToken = app.getAuthorizationToken();
        // With no token, as when logged out, no Authorization header is sent, even on the first
        // page.
        if (withSession && authorizationToken != null) {
            headers.put("Authorization", authorizationToken);
        }
        return headers;
    }

    private boolean isSameOriginAsCurrent(String link) {
        // Uri.getPort returns -1 when no port is written. So if the link names the default port
        // explicitly and the page did not, -1 is compared with that port and the link counts as
        // another origin.
        Uri target = Uri.parse(link);
        Uri base = Uri.parse(currentWebsiteURL);
        // A link with no scheme or no host is never treated as same-origin; scheme and host are
        // compared without regard to case.
        return target.getScheme() != null && target.getHost() != null
                && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // The title and colour are applied only on the main screen, and again on every resume.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateToolbarText(title);
            if (headerColor != 0) {
                getActivity().findViewById(R.id.tlbMain).setBackgroundColor(headerColor);
            }
        }
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroyed together with the view; a new view builds a new WebView and loads the URL
        // again.
        webView.destroy();
        super.onDestroyView();
    }
}
