/*
 * Shows the user's starred articles as a list fed by FavoritesListLoader, and lets a row be swiped
 * away to unstar that article. onActivityCreated restores the saved data version and scroll
 * position, then starts the loader. Each onLoadFinished feeds the loader's items to an adapter
 * that adds formatted dates, toggles the empty-state view and reapplies the remembered scroll. The
 * scroll position is kept as the database id of the first visible row plus its vertical offset, so
 * the same article stays on top when a reload shifts rows. The date formats and placeholder
 * drawable are static and shared by every instance, and must be set before the adapter formats any
 * dates.
 */
package com.oblatix.news.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.news.api.Article;
import com.oblatix.news.api.Repository;
import com.oblatix.news.api.Thumbnail;
import com.oblatix.news.util.ImageSetAsyncTask;
import com.romannurik.SwipeDismissListViewTouchListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solnonix.shared.Utils;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class FavoritesListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<FavoritesListLoader.Result> {

	private static final String TAG = "NEWS-FavoritesListFragment";

	private static final String KEY_SCROLL_STATE = "scrollState";
	private static final String KEY_NO_CATEGORY_SCROLL = "noCategoryScroll";
	private static final String KEY_DATA_VERSION = "dataVersion";

	private static Drawable sNoImageDrawable;
	private static SimpleDateFormat sTimeFormat;
	private static SimpleDateFormat sDateTimeFormat;
	private static SimpleDateFormat sLongDateFormat;
	/**
	 * Read again from resources on every ensureStaticFields call, while the three date formats are
	 * built only once and then reused.
	 */
	private static boolean sHidePreviewIfUrlIsNull;

	private Repository mRepo;
	private LayoutInflater mLayoutInflater;
	private ListView mList;
	private View mNoItemsView;

	/**
	 * Version of the last loader result shown, which is the load time in milliseconds; 0 means no
	 * data. It decides whether the scroll position must be captured before new data replaces the
	 * rows.
	 */
	private long mDataVersion = 0;

	private FavoritesListAdapter mAdapter = null;

	private final Map<String, ScrollPosition> mCategoryScrolls = new HashMap<String, ScrollPosition>();
	/**
	 * Position of the first visible row, captured by rememberScroll and written to and read from
	 * saved state under KEY_NO_CATEGORY_SCROLL.
	 */
	private ScrollPosition mNoCategoryScroll = null;

	public FavoritesListFragment() {
		super();
		// The fragment is rebuilt on configuration changes, so the version and scroll position
		// have to pass through onSaveInstanceState.
		setRetainInstance(false);
	}

	private static void ensureStaticFields(Context context) {
		if (sNoImageDrawable == null) {
			sNoImageDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage));
		}

		if (sTimeFormat == null) sTimeFormat = Utils.getDateFormat(context, "HH:mm");
		if (sDateTimeFormat == null) sDateTimeFormat = Utils.getDateFormat(context, "dd.MM.yyyy | HH:mm");
		if (sLongDateFormat == null) sLongDateFormat = Utils.getDateFormat(context, "EEEE, d MMMM yyyy");

		sHidePreviewIfUrlIsNull = context.getResources().getBoolean(R.bool.hide_preview_if_none);
	}

	private void ensureFields(Context context) {
		if (mRepo == null) mRepo = Repository.getInstance(context);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept because the adapter's getView inflates new rows with it.
		mLayoutInflater = LayoutInflater.from(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivityBase) getActivity()).setTitle(getString(R.string.favorites_title));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run before initLoader, because a delivered result goes straight to updateItems,
		// which formats dates with sTimeFormat and sDateTimeFormat.
		ensureStaticFields(getActivity());
		ensureFields(getActivity());

		if (savedInstanceState != null) {
			// Falls back to 0 when the key is missing, which is the same value as "no data".
			mDataVersion = savedInstanceState.getLong(KEY_DATA_VERSION);

			Bundle scrollBundle = savedInstanceState.getBundle(KEY_SCROLL_STATE);
			if (scrollBundle != null) {
				// The KEY_NO_CATEGORY_SCROLL entry goes to mNoCategoryScroll and every other
				// non-null key goes into mCategoryScrolls.
				for (String key : scrollBundle.keySet()) {
					if (KEY_NO_CATEGORY_SCROLL.equals(key)) {
						mNoCategoryScroll = scrollBundle.getParcelable(key);
					} else {
						if (key != null) mCategoryScrolls.put(key, (ScrollPosition) scrollBundle.getParcelable(key));
					}
				}
			}
		}

		Log.d(TAG, "onActivityCreated saved instance state was " + (savedInstanceState == null ? "NULL" : "NOT NULL"));

		// initLoader reuses an existing loader with this id, and if that loader already holds data
		// it is delivered to onLoadFinished again.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "Create view for ArticleListFragment");

		View res = inflater.inflate(R.layout.favorites_list, container, false);
		mList = (ListView) res.findViewById(android.R.id.list);
		mNoItemsView = res.findViewById(R.id.noitems);

		// Set up listeners for dismissing articles

		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mList, new SwipeDismissListViewTouchListener.DismissCallbacks() {
			@Override
			public boolean canDismiss(int position) {
				// Every row can be swiped away.
				return true;
			}

			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				// The positions come highest first, so removing them in that order leaves the
				// lower indexes valid; for [5, 2], removing 5 does not move the row at 2. Ids are
				// read before each removal, and the starred flags are cleared only after all the
				// rows are gone.
				if (mAdapter != null) {
					List<String> ids = new ArrayList<String>(reverseSortedPositions.length);
					for (int pos: reverseSortedPositions) {
						ids.add(mAdapter.mItems.get(pos).article.getId());
						mAdapter.removeItem(pos);
					}

					for (String id: ids) {
						Repository.getInstance(getActivity()).setArticleStarred(id, false);
					}
				}
			}
		});
		mList.setOnTouchListener(touchListener);
		mList.setOnScrollListener(touchListener.makeScrollListener());

		return res;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Captured first so the saved bundle holds the current position rather than the one from
		// the last load. Only the no-category position is written.
		rememberScroll();

		outState.putLong(KEY_DATA_VERSION, mDataVersion);
		Bundle scrollBundle = new Bundle();
		scrollBundle.putParcelable(KEY_NO_CATEGORY_SCROLL, mNoCategoryScroll);
		outState.putBundle(KEY_SCROLL_STATE, scrollBundle);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
    	// getView stores the bound ArticleItem under this tag, so the position and id arguments
    	// are not needed.
    	ArticleItem item = (ArticleItem) view.getTag(R.id.tag_bound_object);
    	MainActivityBase activity = ((MainActivityBase) getActivity());
    	activity.onFavoritesItemClick(this, item.article);
	}

	/**
	 * getItemIdAtPosition returns the adapter's getItemId, which is Long.MIN_VALUE when there is
	 * no row. The row view is found by the plain tag that getView sets to the same db id. The
	 * boxed Long matches by equals. If no view is found, the offset is 0 and the list counts as at
	 * the top only when the first visible position is 0. isTop needs both position 0 and a zero
	 * offset.
	 */
	private void rememberScroll() {
		if (mList != null) {
			int pos = mList.getFirstVisiblePosition();
			long articleDbId = mList.getItemIdAtPosition(pos);
			boolean isTop = false;

			int offset;
			View child = mList.findViewWithTag(articleDbId);
			if (child == null) {
				offset = 0;
				isTop = pos == 0;
			} else {
				Rect rect = new Rect();
				Point offsetPoint = new Point();
				mList.getChildVisibleRect(child, rect, offsetPoint);
				offset = offsetPoint.y;
				isTop = (offset == 0 && pos == 0);
			}

			mNoCategoryScroll = new ScrollPosition(isTop, articleDbId, offset);
		}
	}

	/**
	 * Looks the saved article up by id, so rows added or removed above it do not change which
	 * article is shown at the top. The list goes to row 0 when there is no saved position, when
	 * the saved position is the top, or when the saved id is the MIN_VALUE sentinel.
	 */
	private void restoreScroll() {
		if (mList != null) {
			if (mAdapter != null && mNoCategoryScroll != null && !mNoCategoryScroll.isTop && mNoCategoryScroll.itemDbId != Long.MIN_VALUE) {
				int pos = mAdapter.getItemPos(mNoCategoryScroll.itemDbId);
				mList.setSelectionFromTop(pos, mNoCategoryScroll.offset);
			} else {
				mList.setSelection(0);
			}
		}
	}

	/**
	 * A loader article paired with its preformatted short time and full date strings. The article
	 * must be non-null.
	 */
	public final static class ArticleItem {
		public final Article article;
		public final String timeText;
		public final String fullDateText;

		public ArticleItem(Article article, String timeText, String fullDateText) {
			if (article == null) throw new IllegalArgumentException("Argument 'article' must not be null");

			this.article = article;
			this.timeText = timeText;
			this.fullDateText = fullDateText;
		}
	}

	/**
	 * Keeps the loader's list in mSourceItems and builds mItems from it. Swipe removals change
	 * only mItems, and the next setItems rebuilds mItems from the new source.
	 */
	private class FavoritesListAdapter extends BaseAdapter {
		private List<FavoritesListLoader.ArticleItem> mSourceItems;
		private List<ArticleItem> mItems;

		public FavoritesListAdapter(List<FavoritesListLoader.ArticleItem> items) {
			mSourceItems = items;
			updateItems();
		}

		public void setItems(List<FavoritesListLoader.ArticleItem> items) {
			mSourceItems = items;
			updateItems();
			notifyDataSetChanged();
		}

		private void updateItems() {
			if (mSourceItems == null) {
				mItems = null;
			} else {
				mItems = new ArrayList<ArticleItem>(mSourceItems.size());

				for (FavoritesListLoader.ArticleItem item: mSourceItems) {
					// The publication date is in seconds and Date needs milliseconds;
					// 1,500,000,000 s becomes 1,500,000,000,000 ms. The 1000L keeps the product in
					// long.
					Date date = new Date(item.article.getPubDate() * 1000L);
					mItems.add(new ArticleItem(item.article, sTimeFormat.format(date), sDateTimeFormat.format(date)));
				}
			}
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Long.MIN_VALUE stands for "no row", and restoreScroll treats it as having no saved
			// position.
			return mItems != null && position < mItems.size() ? mItems.get(position).article.getDbId() : Long.MIN_VALUE;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		public void removeItem(int pos) {
			mItems.remove(pos);
			notifyDataSetChanged();
		}

		/**
		 * Linear scan by db id. Returns -1 when the id is absent or there is no list.
		 */
		public int getItemPos(long dbId) {
			if (mItems != null) {
				for (int i = 0; i < mItems.size(); i++) {
					if (mItems.get(i).article.getDbId() == dbId) {
						return i;
					}
				}

				return -1;
			} else {
				return -1;
			}
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ArticleItem item = mItems.get(pos);

			// With a single view type, any recycled view is already an item_article row.
			View view = convertView != null ? convertView : mLayoutInflater.inflate(R.layout.item_article, parent, false);

			TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
			TextView txtDate = (TextView) view.findViewById(R.id.txt_date);
			TextView txtPublisher = (TextView) view.findViewById(R.id.txt_publisher);
			ImageView imgPreview = (ImageView) view.findViewById(R.id.img_preview);
			View pnlPreview = view.findViewById(R.id.pnl_preview);

			// Titles are parsed as HTML, so markup in them is rendered rather than shown as text.
			txtTitle.setText(Html.fromHtml(item.article.getTitle()));
			txtDate.setText(item.fullDateText);
			if (item.article.getPublisher() != null) {
				txtPublisher.setText(item.article.getPublisher());
				txtPublisher.setVisibility(View.VISIBLE);
			} else {
				txtPublisher.setText(null);
				txtPublisher.setVisibility(View.GONE);
			}

			Thumbnail t = item.article.getThumbnail();
			// Starts an asynchronous image load on every bind. A missing thumbnail passes a null
			// URL to getFullMediaUrl. The placeholder is shown both while loading and when there
			// is no image. The target width is a third of the list width, so 1080 px gives 360.
			new ImageSetAsyncTask(imgPreview, mRepo.getFullMediaUrl(t == null ? null : t.getUrl(), true), new ImageSetAsyncTask.Options().cache(mRepo.getBitmapCache()).cacheMode(BitmapLruCache.CacheMode.BOTH).noImageDrawable(sNoImageDrawable).progressDrawable(sNoImageDrawable).targetWidth(mList.getWidth() / 3)).exec();

			// Hide the whole preview panel if there is no thumbnail URL and the resources ask for it
			if ((t != null && t.getUrl() != null) || !sHidePreviewIfUrlIsNull) {
				pnlPreview.setVisibility(View.VISIBLE);
			} else {
				pnlPreview.setVisibility(View.GONE);
			}

			// Two tags: the keyed one carries the item for onListItemClick, and the plain one
			// holds the db id that rememberScroll finds the row by.
			view.setTag(R.id.tag_bound_object, item);
			view.setTag(item.article.getDbId());

			return view;
		}
	}

	// LOADER

	private static final int LOADER_ID = 105;

	@Override
	public Loader<FavoritesListLoader.Result> onCreateLoader(int id, Bundle bundle) {
		Log.d(TAG, "Create article list loader");

		if (id == LOADER_ID) {
			FavoritesListLoader loader = new FavoritesListLoader(getActivity());
			// AsyncTaskLoader starts a new load no sooner than 2000 ms after the previous one
			// finished.
			loader.setUpdateThrottle(2000);
			return loader;
		} else {
			// Only LOADER_ID is served by this fragment.
			throw new IllegalArgumentException("Argument 'id' must be equal to 'LOADER_ID' constant");
		}
	}

	@Override
	public void onLoadFinished(Loader<FavoritesListLoader.Result> loader, FavoritesListLoader.Result data) {
		// The scroll is captured only for a new version. A redelivered result with the same
		// version keeps the position restored from saved state.
		if (data != null && data.version != mDataVersion) {
			rememberScroll();
		}

		// A null result resets the version to 0, the "no data" value.
		mDataVersion = data == null ? 0 : data.version;

		List<FavoritesListLoader.ArticleItem> items = data == null ? null : data.items;

		if (mAdapter == null) {
			mAdapter = new FavoritesListAdapter(items);
			setListAdapter(mAdapter);
		} else {
			mAdapter.setItems(items);
		}

		// A null list counts as empty, the same as a zero-size one.
		if (items == null || items.size() == 0) {
			mNoItemsView.setVisibility(View.VISIBLE);
		} else {
			mNoItemsView.setVisibility(View.GONE);
		}

		// Runs after the adapter holds the new items, so getItemPos searches the current rows.
		restoreScroll();
	}

	@Override
	public void onLoaderReset(Loader<FavoritesListLoader.Result> loader) {
		// Drops the adapter's references to the loader's data when that data is reset.
		if (mAdapter != null) {
			mAdapter.setItems(null);
		}
	}
}
