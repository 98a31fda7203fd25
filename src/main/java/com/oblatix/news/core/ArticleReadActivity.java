/*
 * Shows a swipeable pager of articles that is filled by either the favorites loader or the
 * section/channel list loader, chosen in onStart from the launch intent's extras. Each loader
 * result is turned into a flat list of ArticleItem objects and passed to setAdapterItems, which
 * builds ArticlePagerAdapter on the first load and jumps to the requested article. The adapter's
 * setPrimaryItem sets mCurrentArticle, which the share, star, unstar and open-web menu actions and
 * the star-change broadcast receiver all read. onResume registers that receiver, activates the
 * statistics section and starts a background task that adds or removes a banner view; onPause
 * undoes all three.
 */
package com.oblatix.news.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.oblatix.news.api.Article;
import com.oblatix.news.api.Channel;
import com.oblatix.news.api.MediaItem;
import com.oblatix.news.api.Repository;
import com.oblatix.news.api.Section;
import com.oblatix.news.api.Thumbnail;
import com.oblatix.news.util.ImageSetAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.norvetro.Apricot;

import ru.prinotix.ads.AdsManager;
import ru.prinotix.ads.BannerAdView;
import ru.solnonix.shared.FixedAspectFrameLayout;
import ru.solnonix.shared.StringUtils;
import ru.solnonix.shared.Utils;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class ArticleReadActivity extends SherlockFragmentActivity {
	/**
	 * Loader ids; each callbacks object throws if asked to create a loader under any other id.
	 */
	private static final int LIST_LOADER_ID = 102;
	private static final int FAVORITES_LOADER_ID = 103;

	public static final String TAG = "NEWS-ArticleReadActivity";
	
	/**
	 * Intent extra keys read in onStart; EXTRA_READ_FAVORITES takes priority over the section and
	 * channel ids.
	 */
	public static final String EXTRA_CHANNEL_ID = "channelId";
	public static final String EXTRA_SECTION_ID = "sectionId";
	public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_ARTICLE_ID = "currentArticleId";
    public static final String EXTRA_READ_FAVORITES = "readFavorites";
	
	private LayoutInflater mLayoutInflater;
	private boolean mReadFavorites;
	private Section mSection;
	private Channel mChannel;
	private String mCategory;
	private String mInitialArticleId;
	private Article mCurrentArticle;
    /**
     * Index of the last selected page, -1 until setPrimaryItem seeds it; onPageSelected compares
     * against it to tell left flips from right flips.
     */
    private int mCurrentPageIndex = -1;

    /**
     * Created on each onResume, then cancelled and cleared in onPause.
     */
    private AsyncTask<Void, Void, PrinoTixHelper.PrinoTixSettings> mInitPrinotixTask = null;

	/**
	 * These stay null until onCreateOptionsMenu runs, which is why updateCurrentArticleMenuItems
	 * checks them before use.
	 */
	private MenuItem mMenuItemStar;
	private MenuItem mMenuItemUnstar;
	private MenuItem mMenuItemOpenWeb;
	
    private ViewPager mPager;
    private ArticlePagerAdapter mAdapter;

	/**
	 * Shared by all instances and filled once by ensureStaticFields; instantiateItem uses both
	 * without null checks, so onCreate must run that method first.
	 */
	private static SimpleDateFormat sDateTimeFormat = null;
	private static Drawable sNoImageDrawable = null;
	
	/**
	 * Each field is set only while null, so repeated calls from later activity instances keep the
	 * first values.
	 */
	private static void ensureStaticFields(Context context) {
		if (sNoImageDrawable == null)
			sNoImageDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage));
		if (sDateTimeFormat == null)
			sDateTimeFormat = Utils.getDateFormat(context, "HH:mm dd.MM.yyyy");
	}
	
	/**
	 * Protected so a subclass can open a different gallery screen; the gallery click handler adds
	 * the article id and title extras to whatever Intent this returns.
	 */
	protected Intent createIntentGalleryView() {
		return new Intent(this, GalleryViewActivity.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ensureStaticFields(this);
		
        setContentView(R.layout.read);

        mLayoutInflater = LayoutInflater.from(this);
        
        mPager = (ViewPager) findViewById(R.id.pager);
        
        // Sends statistics on each page change. For example, moving from page 3 to page 2 sends
        // scroll_left, and moving from 2 to 3 sends scroll_right.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// stats
		    	Apricot.sendCustomEvent("page_flip", false);

		    	// Only a strictly greater previous index counts as left, so an equal index is
		    	// reported as scroll_right.
		    	if (mCurrentPageIndex > position) {
	    			Apricot.sendCustomEvent("scroll_left", false);
		    	} else {
	    			Apricot.sendCustomEvent("scroll_right", false);
		    	}

		    	// Stored so that the next flip is compared against this page.
		    	mCurrentPageIndex = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The references are kept so that star, unstar and open-web visibility can change later
		// for the current article.
		getSupportMenuInflater().inflate(R.menu.read, menu);

		mMenuItemStar = menu.findItem(R.id.mni_star);
		mMenuItemUnstar = menu.findItem(R.id.mni_unstar);
		mMenuItemOpenWeb = menu.findItem(R.id.mni_open_web);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) {
		// res stays false for unmatched items and for open_web, and those fall through to the
		// superclass handler.
		boolean res = false;
		
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
			res = true;
		}
		else if (menuItem.getItemId() == R.id.mni_fontsize) {
			ApplicationPreferencesHelper.toggleFontSize(this);
			res = true;
		}
		else if (menuItem.getItemId() == R.id.mni_share) {
			// Before any page has become primary there is no current article, so share, star and
			// unstar do nothing but still consume the event.
			if (mCurrentArticle != null) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, mCurrentArticle.getTitle());
				// The shared text is the title, then one space, then the article link.
				shareIntent.putExtra(Intent.EXTRA_TEXT, mCurrentArticle.getTitle() + " " + mCurrentArticle.getLink());
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
			}
			res = true;
		}
		else if (menuItem.getItemId() == R.id.mni_star) {
			if (mCurrentArticle != null) {
				// Menu visibility is not changed here; mFavoritesBroadcastReceiver updates it when
				// the star-change broadcast arrives.
				Repository.getInstance(this).setArticleStarred(mCurrentArticle.getId(), true);
			}
			res = true;
		}
		else if (menuItem.getItemId() == R.id.mni_unstar) {
			if (mCurrentArticle != null) {
				Repository.getInstance(this).setArticleStarred(mCurrentArticle.getId(), false);
			}
			res = true;
		}
		else if (menuItem.getItemId() == R.id.mni_open_web) {
			if (mCurrentArticle != null) {
				// res is left false here, so after the web screen opens the superclass handler
				// also receives this item.
				openWebArticle(mCurrentArticle);
			}
		}

		if (!res) {
			res = super.onOptionsItemSelected(menuItem);
		}

		return res;
	}
	
	/**
	 * Used both by the menu item and by the underlined open-web text on each page.
	 */
	private void openWebArticle(Article curArticle) {
		startActivity(new Intent(this, WebActivity.class)
			.putExtra(WebActivity.EXTRA_URL, curArticle.getLink())
			.putExtra(WebActivity.EXTRA_TITLE, curArticle.getTitle()));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start; test mode comes from a boolean resource.
		Apricot.init(this, getResources().getBoolean(R.bool.apricot_run_in_test_mode));
		
		Repository repo = Repository.getInstance(this);
		
		Intent intent = getIntent();

		// Re-read from the launch intent on every start.
		mReadFavorites = intent.getBooleanExtra(EXTRA_READ_FAVORITES, false);
		mSection = repo.getSection(intent.getStringExtra(EXTRA_SECTION_ID));
		mChannel = repo.getChannel(intent.getStringExtra(EXTRA_CHANNEL_ID));
		mCategory = intent.getStringExtra(EXTRA_CATEGORY);
		mInitialArticleId = intent.getStringExtra(EXTRA_ARTICLE_ID);

		// Favorites wins over section and channel. With no favorites flag and neither a section
		// nor a channel, no loader starts and the pager stays empty. Because initLoader reuses an
		// existing loader with the same id, calling it on each start does not build a new loader.
		if (mReadFavorites) {
			getSupportLoaderManager().initLoader(FAVORITES_LOADER_ID, null, mFavoritesLoaderCallbacks);
		} else if ((mSection != null) || (mChannel != null)) {
			getSupportLoaderManager().initLoader(LIST_LOADER_ID, null, mListLoaderCallbacks);
		}

		// Same priority as the gallery click handler's title: favorites, then channel, then
		// section, else an empty title.
		if (mReadFavorites) {
			getSupportActionBar().setTitle(R.string.favorites_title);
		} else if (mChannel != null) {
			getSupportActionBar().setTitle(mChannel.getTitle());
		} else if (mSection != null) {
			getSupportActionBar().setTitle(mSection.getTitle());
		} else {
			getSupportActionBar().setTitle("");
		}

        getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with the unregister in onPause, so star changes are applied only between resume
		// and pause.
		LocalBroadcastManager.getInstance(this).registerReceiver(mFavoritesBroadcastReceiver, new IntentFilter("com.oblatix.news.ACTION_ARTICLE_STARRED_CHANGED"));
		
		// Refreshes the star state, which may have changed while the activity was paused.
		updateCurrentArticleMenuItems();
		
		// stats
		if ((mSection == null) && (mChannel == null)) {
			Apricot.deactivateCurrentSection();
		} else {
			// The channel title is preferred. For example, a channel titled "Sport" activates
			// section "texts_Sport" in group "texts".
			final String name = (mChannel != null ? mChannel.getTitle() : mSection.getTitle());
			Apricot.activateSection(this, "texts_" + name, "texts", name);
		}
       
		// PrinoTix
        mInitPrinotixTask = new AsyncTask<Void, Void, PrinoTixHelper.PrinoTixSettings>() {
        	@Override
        	protected PrinoTixHelper.PrinoTixSettings doInBackground(Void... params) {
        		return PrinoTixHelper.getSettings(ArticleReadActivity.this);
        	}
        	
        	@Override
        	protected void onPostExecute(PrinoTixHelper.PrinoTixSettings settings) {
        		// Ad manager initialization depends on isEnabled, but the banner below is added or
        		// removed by bannerInTextEnable alone.
        		if (settings.isEnabled()) {
        			AdsManager.getInstance().initialize(ArticleReadActivity.this, settings.appId, settings.appSecret);
        		}

        		// The view is looked up by id first so that repeated resumes reuse the existing
        		// banner instead of adding a second one.
        		BannerAdView bv = (BannerAdView) findViewById(R.id.prinotix_banner_view_id);

        		if (settings.bannerInTextEnable && (bv == null)) {
                	bv = new BannerAdView(ArticleReadActivity.this);
                	bv.setId(R.id.prinotix_banner_view_id);

                    final ViewGroup container = (ViewGroup) findViewById(R.id.pnl_container);
                    // The banner goes first or last in the container, and its height is the
                    // container width divided by the aspect ratio. For example, a width of 1080
                    // with a ratio of 6.4 gives 168.75, which rounds to 169 px; the layout weight
                    // is 0.
                    container.addView(bv, settings.bannerInTextShowAtTop ? 0 : container.getChildCount(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Math.round(container.getWidth() / settings.bannerInTextAspectRatio), 0));
                    
                    // The interval setting is in seconds and is converted to milliseconds as a
                    // long; for example, 30 becomes 30000.
                    bv.showAd(settings.bannerInTextRefreshInterval * 1000L);
        		} else if (!settings.bannerInTextEnable && (bv != null)) {
        			((ViewGroup) bv.getParent()).removeView(bv);
        		}
        	}
        };
        mInitPrinotixTask.execute();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFavoritesBroadcastReceiver);

		Apricot.deactivateCurrentSection();
		
		if (mInitPrinotixTask != null) {
			// cancel(false) lets doInBackground finish but keeps the result from reaching
			// onPostExecute.
			mInitPrinotixTask.cancel(false);
			mInitPrinotixTask = null;
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

		Apricot.handleConfigurationChange();
    }

	private void setAdapterItems(List<ArticleItem> items) {
		// Only the first load builds the adapter and jumps to the requested article; later loads
		// hand their items to the adapter.
		findViewById(R.id.empty).setVisibility(View.GONE);
		
	        // The loop keeps the last matching index. If no id matches, or mInitialArticleId is
	        // null, so that equals is always false, the pager opens at page 0.
	        if (mAdapter == null) {
	        	mAdapter = new ArticlePagerAdapter();
	        	mAdapter.setItems(items);
	        	
	        	int initIdx = 0;
	        	for (int i = 0; i < items.size(); i++) {
	        		if (items.get(i).article.getId().equals(mInitialArticleId)) {
	        			initIdx = i;
	        		}
	        	}
	        	
	            mPager.setAdapter(mAdapter);
	            // false jumps straight to the page without a smooth-scroll animation.
	            mPager.setCurrentItem(initIdx, false);
	        } else {
	        	// Later loads rely on getItemPosition to keep open pages at their article's new
	        	// index.
	        	mAdapter.setItems(items);
	        }
    }
    
	private void updateCurrentArticleMenuItems() {
		// Does nothing until both the menu and a current article exist; the items keep their
		// menu-resource state until setPrimaryItem or onResume calls this again.
		if ((mCurrentArticle != null) && (mMenuItemStar != null) && (mMenuItemUnstar != null) && (mMenuItemOpenWeb != null)) {
			final String articleId = mCurrentArticle.getId();
			final boolean res = Repository.getInstance(this).isArticleStarred(articleId);
			mMenuItemStar.setVisible(!res);
			mMenuItemUnstar.setVisible(res);
			// Open-web is hidden for articles without a link.
			mMenuItemOpenWeb.setVisible(mCurrentArticle.getLink() != null);
		}
	}

	private final BroadcastReceiver mFavoritesBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the star-change action is accepted; any other action throws.
			if ("com.oblatix.news.ACTION_ARTICLE_STARRED_CHANGED".equals(intent.getAction()) == false) {
				throw new IllegalStateException("This broadcast receiver must be registered only for star/unstar events");
			}

			// If the "starred" extra is missing, it reads as false.
			final String articleId = intent.getStringExtra("articleId");
			final boolean starred = intent.getBooleanExtra("starred", false);
			
			// update menu item for current article
			if ((mCurrentArticle != null) && mCurrentArticle.getId().equals(articleId)) {
				mMenuItemStar.setVisible(!starred);
				mMenuItemUnstar.setVisible(starred);
			}
		}
	};

	private final LoaderManager.LoaderCallbacks<ArticleListLoader.Result> mListLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArticleListLoader.Result>() {
		@Override
		public Loader<ArticleListLoader.Result> onCreateLoader(int id, Bundle args) {
			Log.d(TAG, "Create article list loader");
			if (id != LIST_LOADER_ID)
				throw new IllegalArgumentException("Argument 'id' must be equal to 'LIST_LOADER_ID' constant");
			// The section, channel and category are passed in when the loader is created. A reused
			// loader keeps these values even if onStart later reads different ones.
			final ArticleListLoader res = new ArticleListLoader(ArticleReadActivity.this, mSection, mChannel, mCategory);
			// Content changes are delivered at most once every 2000 ms.
			res.setUpdateThrottle(2000);
			return res;
		}

		@Override
		public void onLoadFinished(Loader<ArticleListLoader.Result> loader, ArticleListLoader.Result data) {
			// A null result or null item list is ignored, and the pager keeps its previous pages.
			if ((data != null) && (data.items != null)) {
				final List<ArticleItem> items = new ArrayList<ArticleItem>();
				// Flattens the result: an ARTICLE entry adds one page, and a CHANNEL entry adds
				// all of its articles in order. For example, [article A, channel with B and C]
				// becomes pages A, B, C.
				for (ArticleListLoader.AbstractItem abstractItem : data.items) {
					switch (abstractItem.type) {
					case ARTICLE:
						items.add(new ArticleItem(((ArticleListLoader.ArticleItem) abstractItem).article));
						break;
					case CHANNEL:
						for (final Article article : ((ArticleListLoader.ChannelItem) abstractItem).articles) {
							items.add(new ArticleItem(article));	
						}
						break;
					}
				}
				
				setAdapterItems(items);
			}
		}

		@Override
		public void onLoaderReset(Loader<ArticleListLoader.Result> loader) {
			// Dropping the list makes getCount return 0, so no page keeps pointing at the released
			// data.
			if (mAdapter != null)
				mAdapter.setItems(null);
		}
	};
	
	private final LoaderManager.LoaderCallbacks<FavoritesListLoader.Result> mFavoritesLoaderCallbacks = new LoaderManager.LoaderCallbacks<FavoritesListLoader.Result>() {
		@Override
		public Loader<FavoritesListLoader.Result> onCreateLoader(int id, Bundle args) {
			Log.d(TAG, "Create favorites list loader");
			if (id != FAVORITES_LOADER_ID)
				throw new IllegalArgumentException("Argument 'id' must be equal to 'FAVORITES_LOADER_ID' constant");
			// The favorites loader takes only the context; it has no section, channel or category
			// filter.
			final FavoritesListLoader res = new FavoritesListLoader(ArticleReadActivity.this);
			res.setUpdateThrottle(2000);
			return res;
		}

		@Override
		public void onLoadFinished(Loader<FavoritesListLoader.Result> loader, FavoritesListLoader.Result data) {
			if ((data != null) && (data.items != null)) {
				final List<ArticleItem> items = new ArrayList<ArticleItem>();
				// Each favorite becomes exactly one page.
				for (FavoritesListLoader.ArticleItem favoriteItem : data.items)
					items.add(new ArticleItem(favoriteItem.article));
				setAdapterItems(items);
			}
		}

		@Override
		public void onLoaderReset(Loader<FavoritesListLoader.Result> loader) {
			if (mAdapter != null)
				mAdapter.setItems(null);
		}
	};

	/**
	 * Serves as the pager's key object for each page. Rejecting null lets getItemPosition,
	 * destroyItem and setPrimaryItem read the article id without checks.
	 */
	public static final class ArticleItem {
		public final Article article;
		public ArticleItem(Article article) {
			if (article == null)
				throw new IllegalArgumentException("Argument 'article' must not be null");
			this.article = article;
		}
	}
	
	/**
	 * Each page is keyed by its ArticleItem. The page view carries that item under
	 * tag_bound_object for isViewFromObject, and carries the article id as its plain tag so
	 * destroyItem can find it.
	 */
	private class ArticlePagerAdapter extends PagerAdapter {
		private List<ArticleItem> mItems;

		/**
		 * notifyDataSetChanged makes the pager call getItemPosition for each live page; passing
		 * null leaves zero pages.
		 */
		public void setItems(List<ArticleItem> items) {
			mItems = items;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return (mItems == null ? 0 : mItems.size());
		}
		
		@Override
		public int getItemPosition(Object object) {
			// After setItems a page stays where its article is listed now, or goes when it is not.
			for (int i = 0; i < getCount(); i++) {
				// A linear search by article id. For example, an article that moved from index 4
				// to index 2 returns 2.
				if (mItems.get(i).article.getId().equals(((ArticleItem) object).article.getId()))
					return i;
			}
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// ArticleItem does not override equals, so this is a reference match against the
			// object stored on the view.
			return (object != null) && object.equals(view.getTag(R.id.tag_bound_object));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Builds one full article page and adds it to the container.
			final Repository repo = Repository.getInstance(ArticleReadActivity.this);
			
			final View res = mLayoutInflater.inflate(R.layout.article, container, false);

			final ArticleItem articleItem = mItems.get(position);
			final Article article = articleItem.article;

			final TextView txtTitle = (TextView) res.findViewById(R.id.txt_title);
			final TextView txtSubtitle = (TextView) res.findViewById(R.id.txt_subtitle);
			final TextView txtDate = (TextView) res.findViewById(R.id.txt_date);
			final TextView txtAuthor = (TextView) res.findViewById(R.id.txt_author);
			final FixedAspectFrameLayout pnlPreview = (FixedAspectFrameLayout) res.findViewById(R.id.pnl_preview);
			final ViewGroup pnlGallery = (ViewGroup) res.findViewById(R.id.pnl_gallery);
			final FixedAspectFrameLayout pnlGalleryInner = (FixedAspectFrameLayout) res.findViewById(R.id.pnl_gallery_inner);
			final ImageView imgPreview = (ImageView) res.findViewById(R.id.img_preview);
			final WebView wvText = (WebView) res.findViewById(R.id.wv_text);
			final TextView txtOpenWeb = (TextView) res.findViewById(R.id.open_web);

			// The title is rendered from HTML markup.
			txtTitle.setText(Html.fromHtml(articleItem.article.getTitle()));

			if (article.getDescription() == null || "".equals(article.getDescription())) {
				txtSubtitle.setVisibility(View.GONE);
			} else {
				txtSubtitle.setVisibility(View.VISIBLE);
				txtSubtitle.setText(Html.fromHtml(article.getDescription()));
			}

			// pubDate is in seconds and Date takes milliseconds.
			txtDate.setText(sDateTimeFormat.format(new Date(article.getPubDate() * 1000L)));

			// author line falls back to the publisher; both are shown when present
			String authorLine = article.getAuthor();
			String publisher = article.getPublisher();
			// A "-" counts as missing. If the author is missing, the publisher moves into the
			// author line. For example, author "A" with publisher "X" shows "A" and "X" on two
			// lines, an empty author with "X" shows only "X", and two missing values hide the
			// view.
			if (TextUtils.isEmpty(publisher) || "-".equals(publisher)) publisher = null;
			if (TextUtils.isEmpty(authorLine) || "-".equals(authorLine)) {
				authorLine = publisher;
				publisher = null;
			}
			if (authorLine == null) {
				txtAuthor.setVisibility(View.GONE);
			} else {
				txtAuthor.setVisibility(View.VISIBLE);
				if (publisher != null) authorLine += "\n" + publisher;
				txtAuthor.setText(authorLine);
			}

			// The underline flag is ORed in, so the existing paint flags are kept.
			txtOpenWeb.setPaintFlags(txtOpenWeb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			if (article.getLink() == null) {
				txtOpenWeb.setVisibility(View.GONE);
			} else {
				txtOpenWeb.setVisibility(View.VISIBLE);
				txtOpenWeb.setText(R.string.menu_open_web);
				txtOpenWeb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openWebArticle(article);
					}
				});
			}

			// Parsed from a string resource each time a page is built; a non-numeric value would
			// throw NumberFormatException.
			final float defaultAspectRatio = Float.parseFloat(getString(R.string.default_aspect_ratio));

			final Thumbnail thumb = article.getThumbnail();
			// The ratio is width over height; for example, 640 by 480 gives about 1.333. Missing
			// or zero sizes use the default ratio, which also avoids dividing by zero.
			if (thumb != null && thumb.getWidth() > 0 && thumb.getHeight() > 0) {
				pnlPreview.setAspectRatio(((float) thumb.getWidth()) / ((float) thumb.getHeight()));
			} else {
				pnlPreview.setAspectRatio(defaultAspectRatio);
			}

			if (thumb != null && thumb.getUrl() != null) {
				pnlPreview.setVisibility(View.VISIBLE);
				// Loads the preview asynchronously through the repository's bitmap cache in DISK
				// mode. The same placeholder drawable is used while loading and when no image is
				// available, and the image is sized to the container width.
				new ImageSetAsyncTask(imgPreview, repo.getFullMediaUrl(thumb.getUrl(), false), new ImageSetAsyncTask.Options()
						.cache(repo.getBitmapCache()).cacheMode(BitmapLruCache.CacheMode.DISK)
						.noImageDrawable(sNoImageDrawable).progressDrawable(sNoImageDrawable).targetWidth(container.getWidth())).exec();
			} else {
				pnlPreview.setVisibility(View.GONE);
			}

			final String html = article.getContent();
			// The site root is the base URL, so relative links and images in the content resolve
			// against it; the history URL is empty.
			wvText.loadDataWithBaseURL(getString(R.string.root_site_url), html, "text/html", "utf-8", "");

			// Reads the preview ratio chosen above, so this line must stay after that choice.
			pnlGalleryInner.setAspectRatio(pnlPreview.getAspectRatio());

			// Hidden by default. When the article has media, the gallery panel replaces the
			// preview.
			pnlGallery.setVisibility(View.GONE);
			if (article.hasMedia()) {
				// Only the first media item supplies the gallery title, description and preview
				// image.
				final MediaItem item = article.getMediaItems().get(0);

				pnlPreview.setVisibility(View.GONE);
				pnlGallery.setVisibility(View.VISIBLE);
				pnlGallery.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The title follows the same priority as the action bar title in onStart.
						final Intent intent = createIntentGalleryView();
						intent.putExtra(GalleryViewActivity.EXTRA_ARTICLE_ID, article.getId());
						String title = "";
						if (mReadFavorites) {
							title = getString(R.string.favorites_title);
						} else if (mChannel != null) {
							title = mChannel.getTitle();
						} else if (mSection != null) {
							title = mSection.getTitle();
						}
						intent.putExtra(GalleryViewActivity.EXTRA_TITLE, title);
						startActivity(intent);
					}
				});

				final TextView txtGalleryTitle = (TextView) pnlGallery.findViewById(R.id.txt_gallery_title);
				final TextView txtGallerySubtitle = (TextView) pnlGallery.findViewById(R.id.txt_gallery_subtitle);
				final ImageView imgGalleryPreview = (ImageView) pnlGallery.findViewById(R.id.img_gallery_preview);
				final TextView txtGalleryCount = (TextView) pnlGallery.findViewById(R.id.txt_gallery_count);

				if (item.getTitle() == null || "".equals(item.getTitle())) {
					txtGalleryTitle.setVisibility(View.GONE);
				} else {
					txtGalleryTitle.setVisibility(View.VISIBLE);
					txtGalleryTitle.setText(item.getTitle());
				}

				if (item.getDescription() == null || "".equals(item.getDescription())) {
					txtGallerySubtitle.setVisibility(View.GONE);
				} else {
					txtGallerySubtitle.setVisibility(View.VISIBLE);
					txtGallerySubtitle.setText(item.getDescription());
				}

				// The count line appears only when there is more than one media item.
				if (article.getMediaItems().size() <= 1) {
					txtGalleryCount.setVisibility(View.GONE);
				} else {
					int cntPhoto = 0;
					int cntVideo = 0;
					int cntAudio = 0;

					// Media types other than AUDIO, PHOTO and VIDEO add to no counter.
					for (final MediaItem galleryItem : article.getMediaItems()) {
						switch (galleryItem.getType()) {
							case AUDIO: { cntAudio++; } break;
							case PHOTO: { cntPhoto++; } break;
							case VIDEO: { cntVideo++; } break;
						}
					}

					int partCount = 0;
					String countText = null;

					// partCount counts how many parts have been added. The first part starts the string,
					// so the initial null is never concatenated. The order is always video, then
					// photo, then audio, separated by ", ".
					if (cntVideo > 0) {
						// Each part passes its count and three word-form strings to
						// StringUtils.selectRussianPlural and fills gallery_count_format with the
						// result. For example, 2 videos, 0 photos and 3 audio items give the video
						// part, then ", ", then the audio part.
						countText = ((partCount++ == 0) ? "" : (countText + ", ")) + getResources().getString(
							R.string.gallery_count_format, cntVideo, StringUtils.selectRussianPlural(
								cntVideo,
								getResources().getString(R.string.gallery_count_vid_kot),
								getResources().getString(R.string.gallery_count_vid_kota),
								getResources().getString(R.string.gallery_count_vid_kotov)));
					}

					if (cntPhoto > 0) {
						countText = ((partCount++ == 0) ? "" : (countText + ", ")) + getResources().getString(
							R.string.gallery_count_format, cntPhoto, StringUtils.selectRussianPlural(
								cntPhoto,
								getResources().getString(R.string.gallery_count_pic_kot),
								getResources().getString(R.string.gallery_count_pic_kota),
								getResources().getString(R.string.gallery_count_pic_kotov)));
					}

					if (cntAudio > 0) {
						countText = ((partCount++ == 0) ? "" : (countText + ", ")) + getResources().getString(
							R.string.gallery_count_format, cntAudio, StringUtils.selectRussianPlural(
								cntAudio,
								getResources().getString(R.string.gallery_count_aud_kot),
								getResources().getString(R.string.gallery_count_aud_kota),
								getResources().getString(R.string.gallery_count_aud_kotov)));
					}

					txtGalleryCount.setVisibility(View.VISIBLE);
					txtGalleryCount.setText(countText);
				}

				// A missing thumbnail passes a null URL on to getFullMediaUrl.
				final Thumbnail itemThumb = item.getThumbnail();
				new ImageSetAsyncTask(imgGalleryPreview, repo.getFullMediaUrl(itemThumb == null ? null : itemThumb.getUrl(), false),
						new ImageSetAsyncTask.Options().cache(repo.getBitmapCache()).cacheMode(BitmapLruCache.CacheMode.DISK)
						.noImageDrawable(sNoImageDrawable).progressDrawable(sNoImageDrawable).targetWidth(container.getWidth())).exec();
			}

			// Two tags with different uses: the bound object is matched by isViewFromObject, and
			// the article id is looked up by destroyItem through findViewWithTag.
			res.setTag(R.id.tag_bound_object, articleItem);
			res.setTag(articleItem.article.getId());
			container.addView(res);

			// Returns the item, not the view, as the page key, which is why getItemPosition and
			// destroyItem cast their object to ArticleItem.
			return articleItem;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			final ArticleItem item = (ArticleItem) object;
			// If no child carries this article id, nothing is removed.
			final View view = container.findViewWithTag(item.article.getId());
			if (view != null)
				container.removeView(view);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			final ArticleItem item = (ArticleItem) object;
			// No item when the list has emptied, e.g. the last favourite was unstarred.
			mCurrentArticle = (item == null) ? null : item.article;
			// Keeps the menu in step with the page the pager treats as current.
			updateCurrentArticleMenuItems();
			
			// Only the first call seeds the index. For example, if the pager starts at page 5, a
			// flip to page 4 then sends scroll_left.
			if (mCurrentPageIndex == -1) {
				mCurrentPageIndex = position;
			}
		}
	}
}
