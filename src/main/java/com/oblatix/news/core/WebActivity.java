/*
 * Shows a single page in a BrowserView, taking the URL and the action-bar title from the launching
 * intent's extras, and closes itself when no URL is given or the home button is pressed.
 */
package com.oblatix.news.core;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class WebActivity extends SherlockActivity {

  public static final String EXTRA_URL = "com.oblatix.news.core.EXTRA_URL";
  public static final String EXTRA_TITLE = "com.oblatix.news.core.EXTRA_TITLE";

  private boolean loaded = false;
  private BrowserView browserView;
  private String url;
  private String title;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    browserView = new BrowserView(this);
    setContentView(browserView);

    // Saved values act only as a fallback, because onStart overwrites both whenever the activity
    // has an intent.
    if (savedInstanceState != null) {
      url = savedInstanceState.getString(EXTRA_URL);
      title = savedInstanceState.getString(EXTRA_TITLE);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    //Try to obtain intent parameters
    Intent i = getIntent();
    if (i != null) {
      // A missing extra yields null, which replaces any saved URL and then finishes the activity.
      url = i.getStringExtra(EXTRA_URL);
      title = i.getStringExtra(EXTRA_TITLE);
    }

    if (url == null) {
      finish();
      return;
    }

    getSupportActionBar().setTitle(title);
    // Avoids reloading on a restart when the view already reports this URL; loaded is not saved,
    // so a recreated activity always loads.
    if (!loaded || !url.equals(browserView.getUrl())) {
      browserView.loadUrl(url);
      loaded = true;
    }
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // The home button closes this screen instead of navigating up to a parent.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onMenuItemSelected(featureId, item);
    }
  }
}
