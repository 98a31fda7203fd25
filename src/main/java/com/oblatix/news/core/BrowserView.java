package com.oblatix.news.core;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of WebActivity; links that are tapped open inside it rather than in another app.
 */
public class BrowserView extends WebView {

  public BrowserView(Context context) {
    super(context);
    // With no client set, WebView hands tapped links to the system, which opens another app.
    setWebViewClient(new WebViewClient());
  }
}
