/*
 * Shows one article's media items (photos, audio and video) as swipeable pages, with an info
 * panel, action bar and system bars that the user can hide or show. onStart loads the article on a
 * background thread and pairs each media item with its position. It then installs a pager adapter
 * that tags every page view so the same view can be found later, and the activity finishes if
 * there are no items. Taps and the first-load timer move the shared mFullScreen state through
 * changeFullScreen. The star and unstar menu items follow repository state, both on load and
 * through a local broadcast received while the activity is resumed.
 */
package com.oblatix.news.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.oblatix.news.api.Article;
import com.oblatix.news.api.MediaItem;
import com.oblatix.news.api.MediaItemType;
import com.oblatix.news.api.Repository;
import com.oblatix.news.util.ImageSetAsyncTask;
import com.viewpagerindicator.PageIndicator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

import ru.solnonix.shared.AllowableViewPager;
import ru.solnonix.shared.ExpandableFrame;
import ru.solnonix.shared.NewspaperPageView;
import ru.solnonix.shared.Utils;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class GalleryViewActivity extends SherlockFragmentActivity
{
    public static final String TAG = "NEWS-GalleryViewActivity";
    /**
     * EXTRA_TITLE supplies the action bar title in onStart, and EXTRA_ARTICLE_ID is the key passed
     * to Repository.getArticle.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTICLE_ID = "articleId";

    /**
     * Shared by all instances as both the no-image and the in-progress drawable of every page; its
     * bitmap is also handed to Utils.recycleImageViews when a page is destroyed.
     */
    private static BitmapDrawable sNoImageDrawable;
    /**
     * Decodes the placeholder on the first call only; later calls do nothing while the static
     * field is set.
     */
    private static void ensureStaticFields(Context context)
    {
        if (sNoImageDrawable == null)
        {
            sNoImageDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage));
        }
    }

    private Repository mRepo;
    /**
     * Keeps the repository instance so the adapter can build full media URLs and reach the shared
     * bitmap cache.
     */
    private void ensureFields(Context context)
    {
        if (mRepo == null) mRepo = Repository.getInstance(context);
    }

    // hides article info panel (author, title) after a delay
    private final Handler mHandler = new Handler();
    /**
     * Posted by planSetFullScreen and removed by cancelPlannedSetFullScreen whenever the user taps
     * or starts a pager scroll, so the timer cannot hide the panel right after the user acted.
     */
    private final Runnable mSetFullScreenRunnable = new Runnable()
    {
        @Override
        public void run() { changeFullScreen(true); }
    };

    // full screen state
    private static final int FULL_SCREEN_ON = 1;
    /**
     * FULL_SCREEN_OFF_THEN_ON is only the starting value; after the first successful load it
     * becomes OFF, so a later onStart does not repeat the timed show-then-hide.
     */
    private static final int FULL_SCREEN_OFF = 2;
    private static final int FULL_SCREEN_OFF_THEN_ON = 3;
    private int mFullScreen = FULL_SCREEN_OFF_THEN_ON;

    /**
     * mArticle and mGallery are written in doInBackground and read on the main thread in
     * onPostExecute and the adapter.
     */
    private Article mArticle;
    private List<IndexedMediaItem> mGallery;
    private MenuItem mMenuItemStar;
    private MenuItem mMenuItemUnstar;

    // View's
    private AllowableViewPager mPager;
    private PageIndicator mIndicator;

    private View mPnlInfo;
    private TextView mTxtAuthor;
    private TextView mTxtTitle;
    private TextView mTxtSubtitle;

    /**
     * Set in onStart and cancelled in onStop; cancel(false) lets a running doInBackground finish,
     * but onPostExecute is then not delivered, so no adapter is installed for a stopped activity.
     */
    private AsyncTask<Void,Void,Void> mInitAsyncTask = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ensureStaticFields(this);
        ensureFields(this);

        {
            // Hides the status bar for the whole window, independently of the chrome state that
            // changeFullScreen toggles.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.gallery);
        mPager = (AllowableViewPager)findViewById(R.id.pager);
        mIndicator = (PageIndicator)findViewById(R.id.indicator);
        mPnlInfo = findViewById(R.id.pnl_info);
        mTxtAuthor = (TextView)findViewById(R.id.txt_author);
        mTxtTitle = (TextView)findViewById(R.id.txt_title);
        mTxtSubtitle = (TextView)findViewById(R.id.txt_subtitle);

        ((ExpandableFrame)mPnlInfo).setOnExpandListener(new ExpandableFrame.OnExpandListener()
        {
            // While the info panel is expanded it has no foreground; the bottom shadow is set as
            // soon as it starts collapsing and stays after the collapse.
            @Override
            public void onExpanding(final ExpandableFrame view) { }

            @Override
            public void onExpand(final ExpandableFrame view) { view.setForeground(null); }

            @Override
            public void onCollapsing(final ExpandableFrame view) { view.setForeground(getResources().getDrawable(R.drawable.shadow_bottom)); }

            @Override
            public void onCollapse(final ExpandableFrame view) { }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The menu may be created before or after the background load ends;
        // updateItemsStarredState is a no-op until both the article and the items exist, and
        // onPostExecute calls it again, so whichever runs last sets the visibility.
        getSupportMenuInflater().inflate(R.menu.gallery, menu);

        mMenuItemStar = menu.findItem(R.id.mni_star);
        mMenuItemUnstar = menu.findItem(R.id.mni_unstar);
        // update menu items for current article
        updateItemsStarredState();
        // menu ok!
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        else if (item.getItemId() == R.id.mni_share)
        {
            // Sharing needs the loaded article; for a title "T" and link "L" the text becomes "T
            // L" and the subject "T".
            if (mArticle != null)
            {
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, mArticle.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, mArticle.getTitle() + " " + mArticle.getLink());
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
            }
        }
        else if (item.getItemId() == R.id.mni_star)
        {
            if (mArticle != null)
            {
                // Only the repository is written here; the menu switches when
                // mFavoritesBroadcastReceiver gets a starred-changed broadcast for this article,
                // or on the next updateItemsStarredState call.
                Repository.getInstance(this).setArticleStarred(mArticle.getId(), true);
            }
        }
        else if (item.getItemId() == R.id.mni_unstar)
        {
            if (mArticle != null)
            {
                Repository.getInstance(this).setArticleStarred(mArticle.getId(), false);
            }
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Cancels the pending auto-hide before toggling, so a manual choice is not overridden by the
     * timer a moment later.
     */
    public void onPageViewClicked(final View view)
    {
        cancelPlannedSetFullScreen();
        toggleFullScreen();
    }

    /**
     * Keeps exactly one of the two items visible: Unstar when the article is starred, Star
     * otherwise.
     */
    private void updateItemsStarredState()
    {
        // update menu items
        if (mArticle != null && mMenuItemStar != null && mMenuItemUnstar != null)
        {
            final boolean isStarred = Repository.getInstance(this).isArticleStarred(mArticle.getId());
            mMenuItemUnstar.setVisible(isStarred);
            mMenuItemStar.setVisible(!isStarred);
        }
    }

    private void setDecorViewVisibility(final boolean isShow)
    {
        try
        {
            // Looks the method up at runtime; on platforms without it, or on any other exception,
            // the call is silently a no-op and only the action bar and panel change.
            final Method setSystemUiVisibility = View.class.getMethod("setSystemUiVisibility", new Class[]{ int.class });
            setSystemUiVisibility.invoke(getWindow().getDecorView(), isShow ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        catch (final Exception ignored)
        {
        }
    }

    private void planSetFullScreen(final long delayMillis)
    {
        mHandler.postDelayed(mSetFullScreenRunnable, delayMillis);
    }

    private void cancelPlannedSetFullScreen()
    {
        mHandler.removeCallbacks(mSetFullScreenRunnable);
    }

    private void changeFullScreen(boolean fullScreen) { changeFullScreen(fullScreen, true); }
    /**
     * Entering full screen hides the action bar and the info panel and dims the system bars;
     * leaving it reverses all three. animate=false is used for the first load, so the panel
     * appears at once.
     */
    private void changeFullScreen(boolean fullScreen, boolean animate)
    {
        if (fullScreen)
        {
            mFullScreen = FULL_SCREEN_ON;
            getSupportActionBar().hide();

            if (animate)
            {
                final Animation anim = AnimationUtils.loadAnimation(GalleryViewActivity.this, R.anim.read_gallery_out);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(final Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation)
                    {
                        // The panel stays visible while the out animation plays and is made GONE
                        // only when it ends; the animation is cleared first so the finished
                        // transformation is not left on the view.
                        mPnlInfo.clearAnimation();
                        mPnlInfo.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation)
                    {
                    }
                });
                mPnlInfo.startAnimation(anim);
            }
            else mPnlInfo.setVisibility(View.GONE);

            // dim system bars
            setDecorViewVisibility(false);
        }
        else
        {
            mFullScreen = FULL_SCREEN_OFF;
            getSupportActionBar().show();

            if (animate)
            {
                final Animation anim = AnimationUtils.loadAnimation(GalleryViewActivity.this, R.anim.read_gallery_in);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(final Animation animation)
                    {
                        // The panel is made visible when the in animation starts, so the animation
                        // has something to draw.
                        mPnlInfo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation)
                    {
                        mPnlInfo.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation)
                    {
                    }
                });
                mPnlInfo.startAnimation(anim);
            }
            else mPnlInfo.setVisibility(View.VISIBLE);

            // restore system bars
            setDecorViewVisibility(true);
        }
    }

    /**
     * Any state other than ON, including the initial OFF_THEN_ON, turns full screen on; only ON
     * turns it off.
     */
    private void toggleFullScreen() { changeFullScreen(mFullScreen != FULL_SCREEN_ON); }

    @Override
    protected void onStart()
    {
        super.onStart();

        final Intent intent = getIntent();
        final String articleTitle = intent.getStringExtra(EXTRA_TITLE);

        // A missing title extra shows an empty title instead of null.
        getSupportActionBar().setTitle(articleTitle == null ? "" : articleTitle);
        getSupportActionBar().setHomeButtonEnabled(true);

        mInitAsyncTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(final Void... voids)
            {
                final Repository repo = Repository.getInstance(GalleryViewActivity.this);
                mArticle = repo.getArticle(intent.getStringExtra(EXTRA_ARTICLE_ID));
                if (mArticle != null)
                {
                    final List<MediaItem> gallery = mArticle.getMediaItems();
                    // A null list leaves mGallery null, which makes onPostExecute finish the
                    // activity.
                    if (gallery == null) mGallery = null;
                    else
                    {
                        mGallery = new ArrayList<IndexedMediaItem>(gallery.size());
                        // Pairs every item with its position, e.g. three items get indices 0, 1
                        // and 2. Because equality covers both fields, two equal media items at
                        // different positions stay distinct adapter keys.
                        for (int i = 0; i < gallery.size(); ++i) mGallery.add(new IndexedMediaItem(gallery.get(i), i));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid)
            {
                // Nothing to show: a null or empty gallery closes the activity before any view is
                // set up.
                if (mGallery == null || mGallery.size() == 0)
                {
                    finish();
                    return;
                }

                updateItemsStarredState();

                // on first load show the info panel for a few seconds
                if (mFullScreen == FULL_SCREEN_OFF_THEN_ON)
                {
                    changeFullScreen(false, false);
                    planSetFullScreen(4000);
                }

                // hide unuseful indicator
                if (mGallery.size() == 1) ((View)mIndicator).setVisibility(View.GONE);

                // prepare inflater
                final LayoutInflater inflater = LayoutInflater.from(GalleryViewActivity.this);
                // a restart (back from the media player) keeps the page that was shown
                final int currentItem = mPager.getCurrentItem();
                mPager.setAdapter(new PagerAdapter()
                {
                    @Override
                    public int getCount() { return mGallery.size(); }

                    @Override
                    public boolean isViewFromObject(final View view, final Object o)
                    {
                        // The page key is the IndexedMediaItem returned by instantiateItem,
                        // matched by equals against the view's bound-object tag.
                        return o != null && o.equals(view.getTag(R.id.tag_bound_object));
                    }

                    @Override
                    public Object instantiateItem(final ViewGroup container, final int position)
                    {
                        final IndexedMediaItem indexedItem = mGallery.get(position);
                        final MediaItem mediaItem = indexedItem.getItem();
                        final View view;
                        // Photo pages are zoomable views whose bitmap is loaded asynchronously
                        // through the repository's bitmap cache in DISK mode.
                        if (mediaItem.getType() == MediaItemType.PHOTO)
                        {
                            final NewspaperPageView pageView = new NewspaperPageView(GalleryViewActivity.this);
                            view = pageView;
                            // The resource stores the scale in tenths, e.g. 25 becomes a maximum
                            // scale of 2.5.
                            pageView.setMaxScale(getResources().getInteger(R.integer.max_photo_scale_x10)/10f);
                            pageView.setOnSingleClickListener(new NewspaperPageView.IOnSingleClickListener()
                            {
                                @Override
                                public void onSingleClick(final View view) { toggleFullScreen(); }
                            });

                            // async bitmap load
                            new ImageSetAsyncTask(
                                    pageView,
                                    mRepo.getFullMediaUrl(mediaItem.getUrl(), false),
                                    new ImageSetAsyncTask.Options()
                                            .cache(mRepo.getBitmapCache())
                                            .cacheMode(BitmapLruCache.CacheMode.DISK)
                                            .noImageDrawable(sNoImageDrawable)
                                            .progressDrawable(sNoImageDrawable)).exec();
                        }
                        else if (mediaItem.getType() == MediaItemType.AUDIO || mediaItem.getType() == MediaItemType.VIDEO)
                        {
                            // Audio and video pages show an optional thumbnail preview; a tap
                            // hands the full media URL to an external viewer.
                            final View mediaView = inflater.inflate(R.layout.gallery_item_media, container, false);
                            view = mediaView;

                            // preview
                            final ImageView previewView = (ImageView)mediaView.findViewById(R.id.img_preview);
                            // Without a thumbnail the preview is cleared rather than showing the
                            // placeholder.
                            if (mediaItem.hasThumbnail())
                            {
                                // async bitmap load
                                new ImageSetAsyncTask(
                                        previewView,
                                        mRepo.getFullMediaUrl(mediaItem.getThumbnail().getUrl(), false),
                                        new ImageSetAsyncTask.Options()
                                                .cache(mRepo.getBitmapCache())
                                                .cacheMode(BitmapLruCache.CacheMode.DISK)
                                                .noImageDrawable(sNoImageDrawable)
                                                .progressDrawable(sNoImageDrawable)).exec();
                            }
                            else previewView.setImageDrawable(null);

                            final String mimeType;
                            // The generic MIME type lets the system pick any player for the media
                            // kind.
                            if (mediaItem.getType() == MediaItemType.AUDIO) mimeType = "audio/*";
                            else mimeType = "video/*";

                            mediaView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(final View v)
                                {
                                    final Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(mRepo.getFullMediaUrl(mediaItem.getUrl(), false)), mimeType);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            });
                        }
                        else
                        {
                            // Only PHOTO, AUDIO and VIDEO are handled; any other type fails fast
                            // here.
                            throw new RuntimeException("Impossible situation: MediaItem has unknown type");
                        }

                        // add view to adapter
                        container.addView(view, 0);

                        // tag meta data
                        view.setTag(R.id.tag_bound_object, indexedItem);
                        // Two tags: the bound object serves isViewFromObject, and the boxed
                        // position is the plain tag that destroyItem and setPrimaryItem look up
                        // with findViewWithTag, e.g. position 3 is found by findViewWithTag(3).
                        view.setTag(position);

                        return indexedItem;
                    }

                    @Override
                    public void destroyItem(final ViewGroup container, final int position, final Object object)
                    {
                        // Looks the page up by its position tag; if no such view is attached,
                        // nothing is removed.
                        final View v = container.findViewWithTag(position);
                        if (v != null)
                        {
                            container.removeView(v);
                            Utils.recycleImageViews(v, sNoImageDrawable.getBitmap());
                        }
                    }

                    @Override
                    public void setPrimaryItem(final ViewGroup container, final int position, final Object object)
                    {
                        // Called for the current page whenever the pager settles on it; it
                        // refreshes the info panel and the scroll allower for that page.
                        final IndexedMediaItem indexedItem = (IndexedMediaItem)object;
                        final MediaItem mediaItem = indexedItem.getItem();

                        // set meta data
                        mTxtTitle.setText(mediaItem.getTitle());
                        mTxtSubtitle.setText(mediaItem.getDescription());
                        // A null title or description hides its text view, so the panel does not
                        // keep an empty line.
                        mTxtTitle.setVisibility(mediaItem.getTitle() == null ? View.GONE : View.VISIBLE);
                        mTxtSubtitle.setVisibility(mediaItem.getDescription() == null ? View.GONE : View.VISIBLE);

                        // if present item's author - set it. else if present article author - set it
                        if (mediaItem.getAuthor() != null && !mediaItem.getAuthor().equals("") && !mediaItem.getAuthor().equals("-"))
                        {
                            mTxtAuthor.setText(getString(R.string.gallery_author_format, mediaItem.getAuthor()));
                            mTxtAuthor.setVisibility(View.VISIBLE);
                        }

                        else if (mArticle.getAuthor() != null && !mArticle.getAuthor().equals("") && !mArticle.getAuthor().equals("-"))
                        {
                            mTxtAuthor.setText(getString(R.string.gallery_author_format, mArticle.getAuthor()));
                            mTxtAuthor.setVisibility(View.VISIBLE);
                        }

                        else
                        {
                            mTxtAuthor.setText("");
                            mTxtAuthor.setVisibility(View.GONE);
                        }

                        if (mediaItem.getType() == MediaItemType.PHOTO)
                        {
                            // tune allower
                            final NewspaperPageView v = (NewspaperPageView)container.findViewWithTag(position);
                            mPager.setAllower(new AllowableViewPager.IViewPagerAllower()
                            {
                                @Override
                                public boolean allowScrollGesture()
                                {
                                    // cancel planned fullscreen
                                    cancelPlannedSetFullScreen();
                                    // Any scroll gesture cancels the auto-hide. The pager may
                                    // change page only when the photo cannot scroll horizontally
                                    // and is not being scaled; if the view was not found, paging
                                    // is allowed.
                                    return v == null || (!v.isHorizontalScrollPossible() && !v.isUserScalingImage());
                                }
                            });
                        }
                        else mPager.setAllower(null);
                    }
                });

                // indexing
                mIndicator.setViewPager(mPager);
                // Restores the page that was current before the adapter was replaced, without a
                // smooth scroll.
                mPager.setCurrentItem(currentItem, false);

                // hide empty view
                findViewById(android.R.id.empty).setVisibility(View.GONE);
            }
        };
        mInitAsyncTask.execute();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (mInitAsyncTask != null)
        {
            mInitAsyncTask.cancel(false);
            mInitAsyncTask = null;
        }
    }

    /*
    * Broadcast receiver, for listening favorites changed event
     */
    private final BroadcastReceiver mFavoritesBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent data)
        {
            // Registered only for the starred-changed action, so any other action is treated as a
            // wiring error and throws.
            if ("com.oblatix.news.ACTION_ARTICLE_STARRED_CHANGED".equals(data.getAction()))
            {
                final String articleId = data.getStringExtra("articleId");
                final boolean starred = data.getBooleanExtra("starred", false);
                // Broadcasts for other articles are ignored.
                if (mArticle != null && mArticle.getId().equals(articleId))
                {
                    mMenuItemStar.setVisible(!starred);
                    mMenuItemUnstar.setVisible(starred);
                }
            }
            else throw new IllegalStateException("This broadcast receiver must be registered only for star/unstar events");
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        // The receiver is active only between onResume and onPause, so a change made while paused
        // is picked up only by the next updateItemsStarredState call.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFavoritesBroadcastReceiver, new IntentFilter("com.oblatix.news.ACTION_ARTICLE_STARRED_CHANGED"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFavoritesBroadcastReceiver);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /* Media item paired with its position in the gallery */
    @Value
    @EqualsAndHashCode(doNotUseGetters = false)
    private static class IndexedMediaItem
    {
        @NonNull
        private final MediaItem item;
        /**
         * The position in the gallery list; through the Lombok-generated equals and hashCode it is
         * part of the item's identity as a pager key.
         */
        private final int index;
    }
}
