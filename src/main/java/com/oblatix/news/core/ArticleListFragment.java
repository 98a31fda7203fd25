/*
 * Shows the articles of a selected section or channel as a list, with optional category tabs built
 * as radio buttons. onActivityCreated restores the selection and the remembered scroll positions,
 * then starts a loader; onLoadFinished rebuilds the tabs, chooses the filter category and passes
 * the loaded items to the adapter. The adapter flattens those items into article, date-title,
 * channel-title and channel-footer rows whose ids carry the row type in their top bits. Those ids
 * stay stable across reloads, which lets a scroll position be remembered per category and restored
 * after every reload or tab switch. The static date formats must be set by ensureStaticFields
 * before the adapter builds any rows.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oblatix.news.api.Article;
import com.oblatix.news.api.Channel;
import com.oblatix.news.api.ChannelType;
import com.oblatix.news.api.Repository;
import com.oblatix.news.api.Section;
import com.oblatix.news.api.Thumbnail;
import com.oblatix.news.util.ImageSetAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvetro.views.ApricotListFooterView;
import net.norvetro.views.ApricotListHeaderView;

import ru.solnonix.shared.Utils;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Receives ArticleListLoader results through the support LoaderManager under LOADER_ID and keeps
 * one adapter for the fragment's lifetime.
 */
public class ArticleListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArticleListLoader.Result> {
    // Parameters
    private Section mSection;
    /**
     * When non-null, this wins over mSection for the title, the update requests and the banner
     * section name.
     */
    private Channel mChannel;
    /**
     * Null means no category filter; it is also the key that chooses which remembered scroll
     * position applies.
     */
    private String mFilterCategory = null;

    // Modes
    private long mDataVersion = 0;

    // View properties
    private LayoutInflater mLayoutInflater;
    /**
     * Filled lazily by ensureFields; the adapter uses it for media URLs and the bitmap cache.
     */
    private Repository mRepo;
    private RadioGroup mTagsRadioGroup;
    private ListView mList;
    private View mNoItemsView;
    /**
     * Adapter position whose row shows its banner view; ensureFields replaces this default from a
     * resource.
     */
    private int mBannerItemIndex = 10;

    // Adapter
    private ArticleListAdapter mAdapter = null;

    // Scroll memory
    private final Map<String, ScrollPosition> mCategoryScrolls = new HashMap<>();
    /**
     * Scroll position for the null filter, kept outside the map and saved under KEY_NO_TAG_SCROLL.
     */
    private ScrollPosition mNoCategoryScroll = null;

    // Formats & settings
    private static SimpleDateFormat sLongDateFormat;
    /**
     * These statics are shared by all instances and built once by ensureStaticFields.
     */
    private static SimpleDateFormat sTimeFormat;
    private static SimpleDateFormat sDateTimeFormat;
    private static Drawable sNoImageDrawable;
    /**
     * Re-read from resources on every ensureStaticFields call, unlike the formats and the
     * drawable.
     */
    private static boolean sHidePreviewIfUrlIsNull;

    // ID's
    private static final int LOADER_ID = 100;

    // Constants
    private static final String TAG = "NEWS-ArticleListFragment";
    private static final String KEY_SECTION = "section";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_CATEGORY = "tag";
    private static final String KEY_DATA_VERSION = "dataVersion";
    /**
     * Holds a nested Bundle that maps each category to its ScrollPosition, plus the null-filter
     * entry under KEY_NO_TAG_SCROLL.
     */
    private static final String KEY_SCROLL_STATE = "scrollState";
    private static final String KEY_NO_TAG_SCROLL = "noTagScroll";

    /**
     * Row type codes; they must fit in ITEM_TYPE_BITS bits and are also returned directly as
     * ListView view types.
     */
    private static final int ITEM_ARTICLE = 0;
    private static final int ITEM_DATE_TITLE = 1;
    private static final int ITEM_CHANNEL_TITLE = 2;
    private static final int ITEM_CHANNEL_FOOTER = 3;

    /**
     * Two bits give ITEM_TYPE_COUNT = 4 codes, which matches the four constants above and
     * getViewTypeCount.
     */
    private static final int ITEM_TYPE_BITS = 2;
    private static final int ITEM_TYPE_COUNT = 1 << ITEM_TYPE_BITS;

    /**
     * Universal representation of article item for ListView
     */
    public abstract static class AbstractItem {
        /**
         * The private constructor means only classes nested in this fragment can extend
         * AbstractItem.
         */
        private AbstractItem() {

        }

        public abstract int getItemType();
        public abstract long getRawId();

        @Override
        public int hashCode() {
            // Hashing and equality both use the combined id from getId, so items are equal exactly
            // when their type and raw id match.
            return Long.valueOf(getId()).hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof ArticleListFragment.AbstractItem) && (((ArticleListFragment.AbstractItem) o).getId() == getId());
        }

        public long getId() {
            // Puts the type in the top two bits (shift by 62) over the raw id. Example: raw id 5
            // gives 5 for an article and 5 | 1L<<62 for a date title. The ids stay distinct only
            // while raw ids use the low 62 bits.
            return getRawId() | (long) getItemType() << (Long.SIZE - ITEM_TYPE_BITS);
        }
    }

    /**
     * Representation of article item for ListView
     */
    public final static class ArticleItem extends ArticleListFragment.AbstractItem {
        public final Article article;
        public final Channel channel;
        public final String timeText;
        public final String fullDateText;

        /**
         * The article must not be null; the channel may be null, and the two texts are formatted
         * in advance by the adapter.
         */
        public ArticleItem(Article article, Channel channel, String timeText, String fullDateText) {
            super();

            if (article == null) {
                throw new IllegalArgumentException("Argument 'article' must not be null");
            }

            this.article = article;
            this.channel = channel;
            this.timeText = timeText;
            this.fullDateText = fullDateText;
        }

        @Override
        public long getRawId() {
            // The raw id is the article's database id, so a reloaded article keeps the same row
            // id.
            return article.getDbId();
        }

        @Override
        public int getItemType() {
            return ITEM_ARTICLE;
        }
    }

    /**
     * Representation of date title for ListView
     */
    public final static class DateTitleItem extends ArticleListFragment.AbstractItem {
        public final String title;
        public final long day;

        /**
         * The day is in seconds, since the adapter multiplies it by 1000 to build a Date; it
         * doubles as the raw id.
         */
        public DateTitleItem(long day, String title) {
            super();

            this.day = day;
            this.title = title;
        }

        @Override
        public long getRawId() {
            return day;
        }

        @Override
        public int getItemType() {
            return ITEM_DATE_TITLE;
        }
    }

    /**
     * Representation of channel title for ListView
     */
    public final static class ChannelTitleItem extends ArticleListFragment.AbstractItem {
        public final Channel channel;

        /**
         * Title and footer rows of one channel share its database id as the raw id; only their
         * type bits tell them apart.
         */
        public ChannelTitleItem(Channel channel) {
            super();

            if (channel == null) {
                throw new IllegalArgumentException("Argument 'channel' must not be null");
            }

            this.channel = channel;
        }

        @Override
        public long getRawId() {
            return channel.getDbId();
        }

        @Override
        public int getItemType() {
            return ITEM_CHANNEL_TITLE;
        }
    }

    /**
     * Representation of channel footer for ListView
     */
    public final static class ChannelFooterItem extends ArticleListFragment.AbstractItem {
        public final Channel channel;

        public ChannelFooterItem(Channel channel) {
            super();

            if (channel == null) {
                throw new IllegalArgumentException("Argument 'channel' must not be null");
            }

            this.channel = channel;
        }

        @Override
        public long getRawId() {
            return channel.getDbId();
        }

        @Override
        public int getItemType() {
            return ITEM_CHANNEL_FOOTER;
        }
    }

    /**
     * Holds the loader's source items and the current filter, and rebuilds the flattened mItems
     * whenever either of them changes.
     */
    private class ArticleListAdapter extends BaseAdapter {
        private String mFilterCategory;
        private List<ArticleListFragment.AbstractItem> mItems;
        private List<ArticleListLoader.AbstractItem> mSourceItems;

        /**
         * Builds the rows without notifying, since no list observes the adapter yet.
         */
        public ArticleListAdapter(List<ArticleListLoader.AbstractItem> items, String filterCategory) {
            super();

            mSourceItems = items;
            mFilterCategory = filterCategory;
            updateFilteredItems();
        }

        /**
         * Each setter below rebuilds mItems first and then notifies, so the list never sees a
         * count that disagrees with mItems.
         */
        public void setItems(List<ArticleListLoader.AbstractItem> items) {
            mSourceItems = items;
            updateFilteredItems();
            notifyDataSetChanged();
        }

        public void setFilter(String filterCategory) {
            mFilterCategory = filterCategory;
            updateFilteredItems();
            notifyDataSetChanged();
        }

        /**
         * Sets both values with one rebuild and one notification; onLoadFinished uses this after
         * every load.
         */
        public void setItemsAndFilter(List<ArticleListLoader.AbstractItem> items, String filterCategory) {
            mSourceItems = items;
            mFilterCategory = filterCategory;
            updateFilteredItems();
            notifyDataSetChanged();
        }

        private void processArticleItem(ArticleListLoader.ArticleItem loadedItem, List<ArticleListFragment.AbstractItem> target) {
            // getPubDate is in seconds and is multiplied by 1000 for Date; both a short time and a
            // full date-time text are kept so the row can choose between them.
            Date date = new Date(loadedItem.article.getPubDate() * 1000L);
            // Top-level articles get the fragment's mChannel, which is null when a section is
            // shown; onListItemClick passes on this channel.
            target.add(new ArticleListFragment.ArticleItem(
                    loadedItem.article,
                    mChannel,
                    sTimeFormat.format(date),
                    sDateTimeFormat.format(date)));
        }

        private void processChannelItem(ArticleListLoader.ChannelItem loadedItem, List<ArticleListFragment.AbstractItem> target) {
            // A group channel always gets a title row, with a footer only if it has articles; any
            // other channel adds no rows at all when empty.
            boolean addTitle, addFooter;
            if (loadedItem.channel.getType() == ChannelType.GROUP) {
                addTitle = true;
                addFooter = loadedItem.articles.size() > 0;
            } else {
                addFooter = addTitle = loadedItem.articles.size() > 0;

                if (!addFooter) {
                    Log.d(TAG, "Channel is empty: " + loadedItem.channel);
                }
            }

            if (addTitle) {
                target.add(new ArticleListFragment.ChannelTitleItem(loadedItem.channel));
            }

            // Articles inside a channel item are added without the category check that top-level
            // articles get.
            if (addFooter) {
                for (Article article : loadedItem.articles) {
                    Date date = new Date(article.getPubDate() * 1000L);

                    target.add(new ArticleListFragment.ArticleItem(
                            article,
                            loadedItem.channel,
                            sTimeFormat.format(date),
                            sDateTimeFormat.format(date)));
                }
            }

            if (addFooter) {
                target.add(new ArticleListFragment.ChannelFooterItem(loadedItem.channel));
            }
        }

        /**
         * A null source makes mItems null, which getCount reports as zero rows.
         */
        private void updateFilteredItems() {
            if (mSourceItems == null) {
                //noinspection AssignmentToNull
                mItems = null;
            } else {
                mItems = new ArrayList<>(mSourceItems.size());

                // With split_by_dates, consecutive articles of the same day are gathered in
                // curDayItems and added under one date title only once the group is non-empty.
                if (getResources().getBoolean(R.bool.split_by_dates)) {
                    ArticleListFragment.DateTitleItem curDayTitle = null;
                    List<ArticleListFragment.AbstractItem> curDayItems = new ArrayList<>();

                    for (ArticleListLoader.AbstractItem item : mSourceItems) {
                        switch (item.type) {
                            case ARTICLE:
                                ArticleListLoader.ArticleItem articleItem = (ArticleListLoader.ArticleItem) item;

                                if (articleItem.article.hasCategory(mFilterCategory)) {
                                    // A new group starts whenever the day changes, so the group is
                                    // based on consecutive runs. Example: days A, A, B give title
                                    // A, two articles, title B, one article.
                                    if ((curDayTitle == null) || (curDayTitle.day != articleItem.article.getPubDay())) {
                                        if ((curDayTitle != null) && (curDayItems.size() > 0)) {
                                            mItems.add(curDayTitle);
                                            mItems.addAll(curDayItems);
                                        }

                                        curDayTitle = new ArticleListFragment.DateTitleItem(
                                                articleItem.article.getPubDay(),
                                                sLongDateFormat.format(new Date(articleItem.article.getPubDay() * 1000L)));

                                        // addAll has already copied the elements into mItems, so
                                        // clearing the reused list does not affect them.
                                        curDayItems.clear();
                                    }

                                    processArticleItem(articleItem, curDayItems);
                                }

                                break;
                            case CHANNEL:
                                // A channel item ends the pending day group first, so channel rows
                                // never sit under a date title and the next article starts a fresh
                                // one.
                                if ((curDayTitle != null) && (curDayItems.size() > 0)) {
                                    mItems.add(curDayTitle);
                                    mItems.addAll(curDayItems);
                                }

                                //noinspection AssignmentToNull
                                curDayTitle = null;
                                curDayItems.clear();

                                processChannelItem((ArticleListLoader.ChannelItem) item, mItems);
                                break;
                            default:
                                throw new IllegalStateException("Unknown item type '" + item.type + "'");
                        }
                    }

                    // Adds the final day group, which no later item would otherwise end.
                    if ((curDayTitle != null) && (curDayItems.size() > 0)) {
                        mItems.add(curDayTitle);
                        mItems.addAll(curDayItems);
                    }
                } else {
                    // Without date splitting, no date titles are made and article rows show the
                    // full date-time text instead.
                    for (ArticleListLoader.AbstractItem item : mSourceItems) {
                        switch (item.type) {
                            case ARTICLE:
                                ArticleListLoader.ArticleItem articleItem = (ArticleListLoader.ArticleItem) item;

                                if (articleItem.article.hasCategory(mFilterCategory)) {
                                    processArticleItem(articleItem, mItems);
                                }

                                break;
                            case CHANNEL:
                                processChannelItem((ArticleListLoader.ChannelItem) item, mItems);
                                break;
                            default:
                                throw new IllegalStateException("Unknown item type '" + item.type + "'");
                        }
                    }
                }
            }
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids rely on getId being the same for the same article, day or channel across
            // reloads.
            return true;
        }

        @Override
        public int getCount() {
            return (mItems == null) ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Returns Long.MIN_VALUE when there are no rows or the index is past the end;
            // restoreScroll treats that value as "scroll to top".
            return ((mItems == null) || (i >= mItems.size())) ? Long.MIN_VALUE : mItems.get(i).getId();
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every code getItemViewType can return, that is 0 to 3.
            return ITEM_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int i) {
            return mItems.get(i).getItemType();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            // Date titles are disabled, so the list delivers no clicks for them.
            return mItems.get(i).getItemType() != ITEM_DATE_TITLE;
        }

        /**
         * Linear search by combined id; returns -1 when there are no rows or no row has that id.
         */
        public int getItemPos(long id) {
            if (mItems != null) {
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).getId() == id) {
                        return i;
                    }
                }

                return -1;
            } else {
                return -1;
            }
        }

        private View getView(ArticleListFragment.ArticleItem item, int pos, View convertView, ViewGroup parent) {
            View view;

            // A recycled view always has the same view type, so it already has the article layout.
            if (convertView != null) {
                view = convertView;
            } else {
                view = mLayoutInflater.inflate(R.layout.item_article, parent, false);
            }

            TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
            TextView txtDate = (TextView) view.findViewById(R.id.txt_date);
            TextView txtPublisher = (TextView) view.findViewById(R.id.txt_publisher);
            ImageView imgPreview = (ImageView) view.findViewById(R.id.img_preview);
            View pnlPreview = view.findViewById(R.id.pnl_preview);

            txtTitle.setText(Html.fromHtml(item.article.getTitle()));

            // When dates are split, the date title above the row carries the date, so the row
            // shows only the time.
            if (getResources().getBoolean(R.bool.split_by_dates)) {
                txtDate.setText(item.timeText);
            } else {
                txtDate.setText(item.fullDateText);
            }

            // The publisher line collapses when there is no publisher, so a recycled row does not
            // keep the old text.
            if (item.article.getPublisher() != null) {
                txtPublisher.setText(item.article.getPublisher());
                txtPublisher.setVisibility(View.VISIBLE);
            } else {
                txtPublisher.setText(null);
                txtPublisher.setVisibility(View.GONE);
            }

            final Thumbnail t = item.article.getThumbnail();

            // Starts an image task on every bind, even when the thumbnail or its URL is null. The
            // no-image drawable serves as both placeholder and fallback, and the target width is a
            // third of the list's current width.
            new ImageSetAsyncTask(
                    imgPreview,
                    mRepo.getFullMediaUrl(t == null ? null : t.getUrl(), true),
                    new ImageSetAsyncTask.Options()
                        .cache(mRepo.getBitmapCache())
                        .cacheMode(BitmapLruCache.CacheMode.BOTH)
                        .noImageDrawable(sNoImageDrawable)
                        .progressDrawable(sNoImageDrawable)
                        .targetWidth(mList.getWidth() / 3))
                .exec();

            // The preview panel hides only when there is no URL and the resource flag asks for it;
            // otherwise it stays visible with the placeholder.
            if (((t == null) || (t.getUrl() == null)) && sHidePreviewIfUrlIsNull) {
                pnlPreview.setVisibility(View.GONE);
            } else {
                pnlPreview.setVisibility(View.VISIBLE);
            }

            return view;
        }

        private View getView(ArticleListFragment.DateTitleItem item, int pos, View convertView, ViewGroup parent) {
            View view;

            if (convertView != null) {
                view = convertView;
            } else {
                view = mLayoutInflater.inflate(R.layout.item_datetitle, parent, false);
            }

            TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);

            txtTitle.setText(item.title);

            return view;
        }

        private View getView(ArticleListFragment.ChannelTitleItem item, int pos, View convertView, ViewGroup parent) {
            View view;

            if (convertView != null) {
                view = convertView;
            } else {
                view = mLayoutInflater.inflate(R.layout.item_channeltitle, parent, false);
            }

            TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);

            txtTitle.setText(item.channel.getTitle());

            return view;
        }

        private View getView(ArticleListFragment.ChannelFooterItem item, int pos, View convertView, ViewGroup parent) {
            // The footer row has no bound data, so a recycled view is returned as it is.
            return (convertView == null) ? mLayoutInflater.inflate(R.layout.item_channelfooter, parent, false) : convertView;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view;

            // Dispatches on the type code to the overloaded binders above; the casts hold because
            // each type code belongs to exactly one item class.
            ArticleListFragment.AbstractItem item = mItems.get(pos);

            switch (item.getItemType()) {
                case ITEM_ARTICLE:
                    view = getView((ArticleListFragment.ArticleItem) item, pos, convertView, parent);
                    break;
                case ITEM_DATE_TITLE:
                    view = getView((ArticleListFragment.DateTitleItem) item, pos, convertView, parent);
                    break;
                case ITEM_CHANNEL_TITLE:
                    view = getView((ArticleListFragment.ChannelTitleItem) item, pos, convertView, parent);
                    break;
                case ITEM_CHANNEL_FOOTER:
                    view = getView((ArticleListFragment.ChannelFooterItem) item, pos, convertView, parent);
                    break;
                default:
                    throw new IllegalStateException("No such item type '" + item.getItemType() + "'");
            }

            // Any row layout may contain a banner view. It is set on every bind because rows are
            // recycled, and it shows only at adapter position mBannerItemIndex.
            View bannerView = view.findViewById(R.id.apricot_banner);

            if (bannerView != null) {
                bannerView.setVisibility((pos == mBannerItemIndex) ? View.VISIBLE : View.GONE);
            }

            // Two tags are set: the bound item, which onListItemClick reads, and the combined id
            // as the plain tag, which rememberScroll finds with findViewWithTag.
            view.setTag(R.id.tag_bound_object, item);
            view.setTag(item.getId());

            return view;
        }
    }

    /**
     * Fires for both the button being unchecked and the one being checked; only the checked one
     * acts. It saves the scroll of the old category before switching, then restores the saved
     * scroll of the new one.
     */
    private final CompoundButton.OnCheckedChangeListener mOnTagCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            if (checked) {
                // The category string was attached to the button in onLoadFinished.
                String category = (String) view.getTag(R.id.tag_bound_object);

                rememberScroll();
                mFilterCategory = category;

                if (mAdapter != null) {
                    mAdapter.setFilter(category);
                }

                restoreScroll();
            }
        }
    };

    public ArticleListFragment() {
        super();
        // Not retained; the selection and scroll memory survive recreation only through
        // onSaveInstanceState.
        setRetainInstance(false);
    }

    /**
     * Each static is built once per process on first use, with the exception of the preview flag.
     */
    private static void ensureStaticFields(Context context) {
        if (sNoImageDrawable == null) {
            sNoImageDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage));
        }

        if (sTimeFormat == null) {
            sTimeFormat = Utils.getDateFormat(context, "HH:mm");
        }

        if (sDateTimeFormat == null) {
            sDateTimeFormat = Utils.getDateFormat(context, "dd.MM.yyyy | HH:mm");
        }

        if (sLongDateFormat == null) {
            sLongDateFormat = Utils.getDateFormat(context, "EEEE, d MMMM yyyy");
        }

        sHidePreviewIfUrlIsNull = context.getResources().getBoolean(R.bool.hide_preview_if_none);
    }

    private void ensureFields(Context context) {
        if (mRepo == null) {
            mRepo = Repository.getInstance(context);
        }

        // Re-read on every call, so a resource change for the current configuration takes effect.
        mBannerItemIndex = context.getResources().getInteger(R.integer.apricot_banner_index_in_list);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This inflater is shared by the adapter and the tag buttons.
        mLayoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before the loader starts, because building rows formats dates with the static
        // formats.
        ensureStaticFields(getActivity());
        ensureFields(getActivity());

        if (savedInstanceState != null) {
            Repository repo = Repository.getInstance(getActivity());

            // Only ids were saved, so the channel and section objects are looked up again in the
            // repository.
            mChannel = repo.getChannel(savedInstanceState.getString(KEY_CHANNEL));
            mSection = repo.getSection(savedInstanceState.getString(KEY_SECTION));
            mFilterCategory = savedInstanceState.getString(KEY_CATEGORY);
            mDataVersion = savedInstanceState.getLong(KEY_DATA_VERSION);

            // The key KEY_NO_TAG_SCROLL restores the null-filter position; every other key is a
            // category name.
            Bundle savedScrollStates = savedInstanceState.getBundle(KEY_SCROLL_STATE);

            if (savedScrollStates != null) {
                for (String key : savedScrollStates.keySet()) {
                    if (KEY_NO_TAG_SCROLL.equals(key)) {
                        mNoCategoryScroll = savedScrollStates.getParcelable(key);
                    } else {
                        if (key != null) {
                            mCategoryScrolls.put(key, (ScrollPosition) savedScrollStates.getParcelable(key));
                        }
                    }
                }
            }
        }

        askRepositoryToUpdateFaster();

        Log.d(TAG, "onActivityCreated saved instance state was " + ((savedInstanceState == null) ? "NULL" : "NOT NULL"));

        // With nothing selected no loader starts; a later setCoordinates call starts it.
        if ((mSection != null) || (mChannel != null)) {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    /**
     * Tells the activity the banner section: null with no selection, otherwise built from the
     * channel or section title. Example: "Sport" gives "titles_Sport".
     */
    private void startApricotIfHavePath() {
        if ((mSection == null) && (mChannel == null)) {
            ((MainActivityBase) getActivity()).setApricotSection(null);
        } else {
            String title;

            if (mChannel != null) {
                title = mChannel.getTitle();
            } else {
                title = mSection.getTitle();
            }

            ((MainActivityBase) getActivity()).setApricotSection("titles_" + title, "titles", title);
        }
    }

    /**
     * Can be called before the fragment is attached; then it only stores the values, and
     * onActivityCreated starts the loader later. Once attached, it restarts the loader so
     * onCreateLoader builds a loader for the new selection, or destroys the loader when the
     * selection is cleared.
     */
    public void setCoordinates(Coordinates coord) {
        if (coord == null) {
            mSection = null;
            mChannel = null;
            mFilterCategory = null;
        } else {
            mSection = coord.section;
            mChannel = coord.channel;
            mFilterCategory = coord.category;
        }

        if (getActivity() != null) {
            askRepositoryToUpdateFaster();

            if ((mSection == null) && (mChannel == null)) {
                getLoaderManager().destroyLoader(LOADER_ID);
            } else {
                getLoaderManager().restartLoader(LOADER_ID, null, this);
            }

            startApricotIfHavePath();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title prefers the channel, then the section, and is null when neither is set.
        startApricotIfHavePath();
        ((MainActivityBase) getActivity()).setTitle((mChannel != null)
                ? mChannel.getTitle()
                : ((mSection != null) ? mSection.getTitle() : null));
    }

    /**
     * A section or a group channel asks for each of its child channels to be updated; a plain
     * channel asks only for itself.
     */
    private void askRepositoryToUpdateFaster() {
        // Nothing selected, so there are no channels to update
        if ((mChannel == null) && (mSection == null)) {
            return;
        }

        Repository repo = Repository.getInstance(getActivity());

        if ((mChannel == null) || (mChannel.getType() == ChannelType.GROUP)) {
            for (Channel c : ((mChannel == null) ? mSection.getChannels() : mChannel.getChannels())) {
                repo.askUpdateChannelFaster(c.getId());
            }
        } else {
            repo.askUpdateChannelFaster(mChannel.getId());
        }
    }

    public Section getSection() {
        return mSection;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public String getCurrentFilterCategory() {
        return mFilterCategory;
    }

    /**
     * Snapshot of the current selection that is passed to the activity with every click.
     */
    public Coordinates getCurrentCoordinates() {
        return new Coordinates(mSection, mChannel, mFilterCategory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "Create view for ArticleListFragment");

        View view = inflater.inflate(R.layout.list, container, false);

        mTagsRadioGroup = (RadioGroup) view.findViewById(R.id.radiogroup_tags);
        // The list must have android.R.id.list for ListFragment to use it.
        mList = (ListView) view.findViewById(android.R.id.list);
        mNoItemsView = view.findViewById(R.id.noitems);

        // ApriCOT; not selectable, since the list's clicks go to the bound items of its rows
        mList.addHeaderView(new ApricotListHeaderView(container.getContext()), null, false);
        mList.addFooterView(new ApricotListFooterView(container.getContext()), null, false);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records the current category's position first, so that it is included in the saved
        // bundle.
        rememberScroll();

        if (mChannel != null) {
            outState.putString(KEY_CHANNEL, mChannel.getId());
        }

        if (mSection != null) {
            outState.putString(KEY_SECTION, mSection.getId());
        }

        if (mFilterCategory != null) {
            outState.putString(KEY_CATEGORY, mFilterCategory);
        }

        // Saving the version means a first load after restore with the same version skips
        // rememberScroll in onLoadFinished, so the restored positions are not overwritten by the
        // new, unscrolled list.
        outState.putLong(KEY_DATA_VERSION, mDataVersion);

        Bundle scrollStates = new Bundle();

        // The null-filter entry is always written, even when it is null.
        scrollStates.putParcelable(KEY_NO_TAG_SCROLL, mNoCategoryScroll);

        for (String category : mCategoryScrolls.keySet()) {
            scrollStates.putParcelable(category, mCategoryScrolls.get(category));
        }

        outState.putBundle(KEY_SCROLL_STATE, scrollStates);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item comes from the tag set in getView; the header and footer views were added as
        // not selectable, so they do not reach this method.
        ArticleListFragment.AbstractItem item = (ArticleListFragment.AbstractItem) v.getTag(R.id.tag_bound_object);
        MainActivityBase activity = (MainActivityBase) getActivity();

        switch (item.getItemType()) {
            case ITEM_ARTICLE:
                activity.onArticleItemClick(this, getCurrentCoordinates(), ((ArticleListFragment.ArticleItem) item).article, ((ArticleListFragment.ArticleItem) item).channel);
                break;
            case ITEM_DATE_TITLE:
                Log.w(TAG, "Date title clicked. This should not happen: all such items should be disabled");
                break;
            case ITEM_CHANNEL_TITLE:
                activity.onChannelTitleItemClick(this, getCurrentCoordinates(), ((ArticleListFragment.ChannelTitleItem) item).channel);
                break;
            case ITEM_CHANNEL_FOOTER:
                activity.onChannelFooterItemClick(this, getCurrentCoordinates(), ((ArticleListFragment.ChannelFooterItem) item).channel);
                break;
            default:
                throw new IllegalStateException("Unknown item type '" + item.getItemType() + "'");
        }
    }

    /**
     * Records the first visible row's id and its pixel offset under the current filter, so
     * restoreScroll can find the same row again after its position changes.
     */
    private void rememberScroll() {
        if (mList != null) {
            // List positions include the header view, so position 0 is the header.
            int pos = mList.getFirstVisiblePosition();
            long itemDbId = mList.getItemIdAtPosition(pos);
            int offset;
            boolean isTop;

            // Finds the row view through the combined-id tag that getView set.
            View child = mList.findViewWithTag(itemDbId);

            if (child == null) {
                offset = 0;
                isTop = (pos == 0);
            } else {
                Rect tempRect = new Rect();
                Point offsetPoint = new Point();

                // offset.y receives the row's top edge in the list's coordinates, and
                // setSelectionFromTop later takes it back as the distance from the top.
                mList.getChildVisibleRect(child, tempRect, offsetPoint);

                offset = offsetPoint.y;
                // Counts as top only when position 0 sits exactly at the top of the list.
                isTop = (offset == 0) && (pos == 0);
            }

            ScrollPosition scrollPosition = new ScrollPosition(isTop, itemDbId, offset);

            if (mFilterCategory == null) {
                mNoCategoryScroll = scrollPosition;
            } else {
                mCategoryScrolls.put(mFilterCategory, scrollPosition);
            }
        }
    }

    /**
     * Scrolls to the top when there is no adapter, no remembered position, a top flag or the
     * Long.MIN_VALUE id; otherwise it looks up the remembered row.
     */
    private void restoreScroll() {
        if (mList != null) {
            ScrollPosition scrollPosition;

            if (mFilterCategory == null) {
                scrollPosition = mNoCategoryScroll;
            } else {
                scrollPosition = mCategoryScrolls.get(mFilterCategory);
            }

            if ((mAdapter == null) || (scrollPosition == null) || (scrollPosition.isTop) || (scrollPosition.itemDbId == Long.MIN_VALUE)) {
                mList.setSelection(0);
            } else {
                // Combined ids survive reloads, so the same article or title is found even after
                // it has moved to a new position.
                int pos = mAdapter.getItemPos(scrollPosition.itemDbId);

                // An id with no row left goes to the top; the list's positions count the header
                // view before the adapter's rows.
                if (pos < 0) {
                    mList.setSelection(0);
                } else {
                    mList.setSelectionFromTop(pos + mList.getHeaderViewsCount(), scrollPosition.offset);
                }
            }
        }
    }

    /**
     * The loader is built from the current mSection and mChannel, which is why setCoordinates
     * restarts it after changing them; a 2000 ms update throttle is set on it.
     */
    @Override
    public Loader<ArticleListLoader.Result> onCreateLoader(int id, Bundle bundle) {
        Log.d(TAG, "Create article list loader");

        if (id == LOADER_ID) {
            ArticleListLoader result = new ArticleListLoader(getActivity(), mSection, mChannel);

            result.setUpdateThrottle(2000L);

            return result;
        } else {
            throw new IllegalArgumentException("Argument 'id' must be equal to 'LOADER_ID' constant");
        }
    }

    @Override
    public void onLoadFinished(Loader<ArticleListLoader.Result> listLoader, ArticleListLoader.Result data) {
        // Remembers the scroll only when the data version changes; a second delivery of the same
        // version keeps the position already stored.
        if ((data != null) && (data.version != mDataVersion)) {
            rememberScroll();
        }

        mDataVersion = (data == null) ? 0 : data.version;

        List<ArticleListLoader.AbstractItem> items = (data == null) ? null : data.items;

        // The tabs are rebuilt from nothing on each load.
        mTagsRadioGroup.removeAllViews();
        mTagsRadioGroup.clearCheck();

        // There are no tabs for sections, group channels, null data or data without categories,
        // and the filter is cleared. A single category hides the tabs but still becomes the
        // filter.
        if ((mChannel == null) || (mChannel.getType() == ChannelType.GROUP) || (data == null) || (data.categories.size() <= 0)) {
            mTagsRadioGroup.setVisibility(View.GONE);
            mFilterCategory = null;
        } else if (data.categories.size() == 1) {
            mTagsRadioGroup.setVisibility(View.GONE);
            mFilterCategory = data.categories.get(0);
        } else {
            mTagsRadioGroup.setVisibility(View.VISIBLE);

            // A previous filter is kept only if the new data still has that category; otherwise
            // the first category is chosen below.
            if (!data.categories.contains(mFilterCategory)) {
                mFilterCategory = null;
            }

            // Buttons get distinct ids starting at 1, which the RadioGroup needs to keep only one
            // button checked.
            int tagId = 1;

            for (String category : data.categories) {
                RadioButton tagView = (RadioButton) mLayoutInflater.inflate(R.layout.tag_radio, mTagsRadioGroup, false);

                tagView.setId(tagId++);
                tagView.setText(category);

                // With no kept filter, the first category becomes the filter and its button is
                // checked.
                if (mFilterCategory == null) {
                    mFilterCategory = category;
                    tagView.setChecked(true);
                } else {
                    if (category.equals(mFilterCategory)) {
                        tagView.setChecked(true);
                    } else {
                        tagView.setChecked(false);
                    }
                }

                tagView.setTag(R.id.tag_bound_object, category);
                // The listener is attached after setChecked, so the initial check does not trigger
                // the scroll-save and refilter path.
                tagView.setOnCheckedChangeListener(mOnTagCheckedChangeListener);
                mTagsRadioGroup.addView(tagView);
            }
        }

        // The first load creates the adapter; later loads reuse it, so the ListView keeps the same
        // adapter.
        if (mAdapter == null) {
            mAdapter = new ArticleListAdapter(items, mFilterCategory);
            setListAdapter(mAdapter);
        } else {
            mAdapter.setItemsAndFilter(items, mFilterCategory);
        }

        // The empty view depends on the article count alone, so a group whose channels are all
        // empty still shows it beneath their title rows.
        if ((items == null) || (calcArticlesCount(items) == 0)) {
            mNoItemsView.setVisibility(View.VISIBLE);
        } else {
            mNoItemsView.setVisibility(View.GONE);
        }

        // Runs after the rows and the filter are final, so the position for the chosen category
        // can be found.
        restoreScroll();
    }

    /**
     * Counts top-level articles plus the articles inside channel items, without any category
     * filter.
     */
    private int calcArticlesCount(List<ArticleListLoader.AbstractItem> items) {
        int res = 0;

        for (ArticleListLoader.AbstractItem item : items) {
            if (item instanceof ArticleListLoader.ArticleItem) {
                res += 1;
            } else if (item instanceof ArticleListLoader.ChannelItem) {
                res += ((ArticleListLoader.ChannelItem) item).articles.size();
            }
        }

        return res;
    }

    @Override
    public void onLoaderReset(Loader<ArticleListLoader.Result> listLoader) {
        // The adapter is kept but emptied, and getCount then reports zero rows.
        if (mAdapter != null) {
            mAdapter.setItems(null);
        }
    }
}
