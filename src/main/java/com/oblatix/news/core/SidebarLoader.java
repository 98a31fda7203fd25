/*
 * Loads sidebar sections in the background from the Repository singleton and reloads when a local
 * config-changed broadcast arrives. The receiver is registered on the first start and stays
 * registered while the loader is stopped, so broadcasts then only mark the content changed.
 * onStartLoading forces a load on the first start or when such a change was flagged. Each result
 * is stamped with the current time as its version, which the fragment compares to decide whether
 * the data is new.
 */
package com.oblatix.news.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.oblatix.news.api.Repository;
import com.oblatix.news.api.Section;

import java.util.Date;
import java.util.List;

public class SidebarLoader extends AsyncTaskLoader<SidebarLoader.Result> {
  private boolean isBroadcastReceiverRegistered = false;
  private final IntentFilter mBroadcastFilter = new IntentFilter("com.oblatix.news.ACTION_CONFIG_CHANGED");
  private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.oblatix.news.ACTION_CONFIG_CHANGED".equals(intent.getAction())) {
        // Forces a load while the loader is started; while it is stopped, this sets the flag read
        // by takeContentChanged in onStartLoading.
        onContentChanged();
      }
    }
  };
  private boolean mLoadedOnce;

  public static class Result {

    /**
     * Milliseconds since the epoch at the time the result was built.
     */
    public final long version;
    public final List<Section> sections;
    public final String tvUrl;
    public final String radioUrl;

    private Result(final long version, final List<Section> sections, final String tvUrl, final String radioUrl) {
      this.version = version;
      this.sections = sections;
      this.tvUrl = tvUrl;
      this.radioUrl = radioUrl;
    }
  }

  public SidebarLoader(Context context) {
    super(context);
  }

  @Override
  public Result loadInBackground() {
    Repository repository = Repository.getInstance(getContext());
    // Set even when no data is found, so a later start does not retry unless a broadcast has
    // flagged a change.
    mLoadedOnce = true;
    // Returns null when the repository has no data; the fragment ignores null results.
    return repository.hasData() ?
        new Result(new Date().getTime(), repository.getSections(), repository.getTvUrl(), repository.getRadioUrl()) :
        null;
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();

    // The flag keeps repeated starts from registering the receiver twice.
    if (!isBroadcastReceiverRegistered) {
      LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, mBroadcastFilter);
      isBroadcastReceiverRegistered = true;
    }

    if (takeContentChanged() || !mLoadedOnce) {
      forceLoad();
    }
  }

  @Override
  protected void onAbandon() {
    // The receiver is removed on abandon and reset, not on stop, so broadcasts still mark content
    // changed while the loader is stopped.
    super.onAbandon();

    if (isBroadcastReceiverRegistered) {
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
      isBroadcastReceiverRegistered = false;
    }
  }

  @Override
  protected void onReset() {
    super.onReset();
    // A loader destroyed by its host is reset without being abandoned first.
    onAbandon();
  }
}
