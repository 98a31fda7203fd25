/*
 * Loads, off the main thread, the list shown for a section, a channel group or one channel,
 * optionally narrowed by category. A section or group yields one ChannelItem per child channel
 * holding a preview of its articles. A plain channel yields one ArticleItem per article. The
 * Result also lists the categories present in those items, ordered as the repository lists them.
 * While the loader is started, a local broadcast receiver marks its content changed when a shown
 * channel is updated, which reloads it through the standard Loader content-change path. The
 * receiver is added in onStartLoading and removed in onAbandon or onReset.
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
import com.oblatix.news.api.Channel;
import com.oblatix.news.api.ChannelType;
import com.oblatix.news.api.Repository;
import com.oblatix.news.api.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArticleListLoader extends AsyncTaskLoader<ArticleListLoader.Result> {
    private static final String TAG = "NEWS-ArticleListLoader";

    /**
     * Mirrors the concrete item class: ARTICLE for ArticleItem and CHANNEL for ChannelItem.
     */
    public static enum ItemType {
        ARTICLE, CHANNEL
    }

    public static abstract class AbstractItem {
        public final ItemType type;

        public AbstractItem(ItemType type) {
            this.type = type;
        }

        public abstract List<String> getCategories();
    }

    /**
     * version is the wall-clock time in milliseconds when the result was built. items is null when
     * no shown channel had data, while categories is filled either way.
     */
    public static class Result {
        public final long version;
        public final List<AbstractItem> items;
        public final List<String> categories;

        public Result(long version, List<AbstractItem> items, List<String> categories) {
            this.version = version;
            this.items = items;
            this.categories = categories;
        }
    }

    public static class ArticleItem extends AbstractItem {
        public final Article article;

        public ArticleItem(Article article) {
            super(ItemType.ARTICLE);

            if (article == null) {
                throw new IllegalArgumentException("Argument 'article' must not be null");
            }

            this.article = article;
        }

        @Override
        public List<String> getCategories() {
            return article.getCategories();
        }
    }

    public static class ChannelItem extends AbstractItem {
        public final Channel channel;
        public final List<Article> articles;

        public ChannelItem(Channel channel, List<Article> articles) {
            super(ItemType.CHANNEL);

            if (channel == null) {
                throw new IllegalArgumentException("Argument 'channel' must not be null");
            }
            if (articles == null) {
                throw new IllegalArgumentException("Argument 'articles' must not be null");
            }

            this.channel = channel;
            // Callers get a read-only view; changes to the passed list through another reference
            // still show through it.
            this.articles = Collections.unmodifiableList(articles);
        }

        @Override
        public List<String> getCategories() {
            // The set merges categories shared by several articles; the returned order is
            // unspecified, and loadInBackground reorders it anyway.
            Set<String> categories = new HashSet<String>();
            for (Article article : articles) {
                categories.addAll(article.getCategories());
            }
            return new ArrayList<String>(categories);
        }
    }

    private final Section mSection;
    private final Channel mChannel;
    private final String mCategory;
    private final int mPreviewArticleCount;

    public ArticleListLoader(Context context, Section section, Channel channel) {
        this(context, section, channel, null);
    }

    public ArticleListLoader(Context context, Section section, Channel channel, String category) {
        super(context);

        // At least one must be given. With channel null, the section's channels are listed; with a
        // channel given, section may be null.
        if (section == null && channel == null) {
            throw new IllegalArgumentException("Arguments 'section' and 'channel' cannot be both null");
        }

        mSection = section;
        mChannel = channel;
        mCategory = category;
        mPreviewArticleCount = context.getResources().getInteger(R.integer.channel_preview_articles_count);
    }

    @Override
    public Result loadInBackground() {
        Log.d(TAG, "LOADER: in background start");

        Repository repository = Repository.getInstance(getContext());
        String channelId = (mChannel == null) ? null : mChannel.getId();

        List<AbstractItem> resultItems;
        boolean hasChannelData = false;

        // Both a missing channel and a GROUP channel take the per-child branch: the section's
        // channels or the group's children.
        if (mChannel == null || mChannel.getType() == ChannelType.GROUP) {
            List<Channel> selectedChannels = (mChannel == null ? mSection.getChannels() : mChannel.getChannels());

            resultItems = new ArrayList<AbstractItem>(selectedChannels.size());

            for (Channel channel : selectedChannels) {
                // Turns true as soon as any child is itself a group or has been loaded; a nested
                // group counts as data without its own children being checked.
                hasChannelData |= (channel.getType() == ChannelType.GROUP) || repository.isChannelLoaded(channel.getId());

                // Each channel contributes at most mPreviewArticleCount articles.
                List<Article> allArticles = repository.getArticles(channel.getId(), mCategory, mPreviewArticleCount);
                resultItems.add(new ChannelItem(channel, allArticles));
            }
        } else {
            hasChannelData = repository.isChannelLoaded(mChannel.getId());

            // A single channel is asked for all its articles, passing null instead of the preview
            // count.
            List<Article> allArticles = repository.getArticles(channelId, mCategory, null);

            resultItems = new ArrayList<AbstractItem>(allArticles.size());
            for (Article article : allArticles) {
                resultItems.add(new ArticleItem(article));
            }
        }

        Log.d(TAG, "LOADER: in background end");

        // From here on, onStartLoading reloads only after a content change.
        mLoadedOnce = true;

        // Categories are merged across items, then ordered by the repository's list. For example,
        // items with {b, a} and a repository order of [a, c, b] give [a, b]; a category absent
        // from the repository list is dropped.
        Set<String> mergedCategorySet = new HashSet<String>();
        for (AbstractItem item : resultItems) {
            mergedCategorySet.addAll(item.getCategories());
        }

        List<String> categories = new ArrayList<String>(mergedCategorySet.size());

        List<String> allCategories = repository.getCategories();
        for (String allCategory : allCategories) {
            if (mergedCategorySet.contains(allCategory)) {
                categories.add(allCategory);
            }
        }

        return new Result(new Date().getTime(), (hasChannelData ? resultItems : null), categories);
    }

    private boolean mLoadedOnce;

    private boolean isBroadcastReceiverRegistered = false;
    /**
     * The same action string is checked again in onReceive.
     */
    private final IntentFilter mBroadcastFilter = new IntentFilter("com.oblatix.news.ACTION_CHANNEL_UPDATED");
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.oblatix.news.ACTION_CHANNEL_UPDATED".equals(intent.getAction())) {
                final String updatedChannelId = intent.getStringExtra("channelId");
                // An exact id match reloads. For a section or group, a matching direct child also
                // reloads; the children of nested groups are not checked. For a plain channel with
                // a different id, nothing happens.
                if (mChannel != null && mChannel.getId().equals(updatedChannelId)) {
                    onContentChanged();
                } else if (mChannel == null || mChannel.getType() == ChannelType.GROUP) {
                    List<Channel> selectedChannels = (mChannel == null ? mSection.getChannels() : mChannel.getChannels());
                    for (Channel channel : selectedChannels) {
                        if (channel.getId().equals(updatedChannelId)) {
                            onContentChanged();
                            break;
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // The flag stops repeated starts from registering the receiver twice.
        if (!isBroadcastReceiverRegistered) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, mBroadcastFilter);
            isBroadcastReceiverRegistered = true;
        }

        // The first start or a pending change loads; otherwise the result already delivered
        // stands.
        if (takeContentChanged() || !mLoadedOnce) {
            forceLoad();
        }
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();

        // Only unregisters when registered, so an abandon followed by a reset is harmless.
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
