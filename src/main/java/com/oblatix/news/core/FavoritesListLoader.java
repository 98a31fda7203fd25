/*
 * Loads the starred articles from Repository on a background thread, wraps each one and stamps the
 * result with the current time as its version. While started, it listens for a local broadcast
 * that says a starred flag changed, and marks its content as changed so a fresh load follows. The
 * receiver is registered on the first start and unregistered on abandon or reset. Before the first
 * load finishes, every start forces a load.
 */
package com.oblatix.news.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.oblatix.news.api.Article;
import com.oblatix.news.api.Repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoritesListLoader extends AsyncTaskLoader<FavoritesListLoader.Result> {

	private static final String TAG = "NEWS-FavoritesListLoader";

	/**
	 * Set on the background thread after a load finishes. Until then every onStartLoading forces a
	 * load.
	 */
	private boolean mLoadedOnce;
	/**
	 * Prevents the receiver being registered twice across repeated starts.
	 */
	private boolean isBroadcastReceiverRegistered = false;
	private final IntentFilter mBroadcastFilter = new IntentFilter("com.oblatix.news.ACTION_ARTICLE_STARRED_CHANGED");
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.oblatix.news.ACTION_ARTICLE_STARRED_CHANGED".equals(action)) {
				// Reloads at once if the loader is started; otherwise it only sets the flag that
				// takeContentChanged reads on the next start.
				onContentChanged();
			}
		}
	};

	public FavoritesListLoader(Context context) {
		super(context);
	}

	@Override
	public FavoritesListLoader.Result loadInBackground() {
		Log.d(TAG, "LOADER: in background start");
		Repository repository = Repository.getInstance(getContext());

		List<Article> articles = repository.getFavorites();
		List<ArticleItem> res = new ArrayList<ArticleItem>(articles.size());
		for (Article a: articles) {
			res.add(new ArticleItem(a));
		}
		// The version is the wall-clock time in milliseconds, so two loads in the same millisecond
		// get equal versions.
		Result retResult = new Result(new Date().getTime(), res);

		Log.d(TAG, "LOADER: in background end");

		mLoadedOnce = true;

		return retResult;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();

		if (!isBroadcastReceiverRegistered) {
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, mBroadcastFilter);
			isBroadcastReceiverRegistered = true;
		}

		// Loads when content changed while stopped, or when nothing has been loaded yet.
		if (takeContentChanged() || !mLoadedOnce) forceLoad();
	}

	@Override
	protected void onAbandon() {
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

	/**
	 * An immutable snapshot: the version that the fragment compares, plus the wrapped articles.
	 */
	public static class Result {
		public final long version;
		public final List<ArticleItem> items;

		public Result(long version, List<ArticleItem> items) {
			this.version = version;
			this.items = items;
		}
	}

	public static class ArticleItem {
		public final Article article;

		public ArticleItem(Article article) {
			if (article == null) throw new IllegalArgumentException("Argument 'article' must not be null");

			this.article = article;
		}
	}
}
