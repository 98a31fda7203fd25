/*
 * Keeps the app's news config and articles. updateData downloads config.json, parses it into
 * sections and nested channels, and indexes them in id maps. It then downloads each leaf channel's
 * article list, stores it in SQLite and removes orphaned rows. The raw config JSON is also saved
 * in preferences, so the constructor can rebuild the maps at startup without any network access.
 * Readers query the database directly or read the config through synchronized getters, while
 * updates are serialized on a separate lock. Changes are announced through local broadcasts, and a
 * concurrent queue lets the UI move a channel to the front of a running update.
 */
package com.oblatix.news.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.oblatix.news.api.exceptions.DataLoadException;
import com.oblatix.news.core.ApplicationPreferencesHelper;
import com.oblatix.news.core.R;
import com.oblatix.news.util.DownloadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * The news data: the config (sections and their channels) fetched from the news site, and the
 * articles of each channel, kept in the database. One instance per application, used from the main
 * thread and from worker threads.
 *
 * The site serves plain JSON under R.string.root_site_url: "config.json" and one
 * "channels/{channelId}.json" per channel, with media URLs relative to the root.
 */
public final class Repository {
    private static final String TAG = "NEWS-Repository";

    private static final String KEY_CONFIG = "config";

    /**
     * queryArticles reads these columns by position, from 0 for _id to 10 for jsonMedia, so
     * reordering or inserting a column here shifts every index there.
     */
    private static final String ARTICLE_COLUMNS = "a._id, a.id, a.pubDate, a.title, a.description, a.content,"
            + " a.publisher, a.author, a.link, a.jsonCategories, a.jsonMedia";

    private static Repository sInstance;

    /**
     * Synchronized so two threads asking at once cannot build two repositories; the comparison
     * uses the application context, so every activity and service of one app gets the same
     * instance.
     */
    public static synchronized Repository getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A host that creates a new application (a test run) gets a new repository with it.
        if (sInstance == null || sInstance.mContext != app) {
            if (sInstance != null) {
                // The replaced repository's helper is closed here so its database connection is
                // not left open once the instance is dropped.
                sInstance.mDbHelper.close();
            }
            sInstance = new Repository(app);
        }
        return sInstance;
    }

    private final Context mContext;
    private final DbOpenHelper mDbHelper;
    private final SharedPreferences mPrefs;
    private final String mRootUrl;
    private final BitmapLruCache mBitmapCache;
    /**
     * Held for the whole of updateData; it is separate from the instance monitor used by the
     * getters, so screens keep reading the current config while an update waits on the network.
     */
    private final Object mUpdateLock = new Object();
    /**
     * Lock-free so askUpdateChannelFaster can add ids from the main thread while updateData polls
     * them under mUpdateLock.
     */
    private final Queue<String> mUrgentChannelIds = new ConcurrentLinkedQueue<>();

    private Config mConfig;
    /**
     * setConfig replaces both maps whole and never modifies them in place, so a getter sees either
     * the old index or the new one.
     */
    private Map<String, Section> mSections = new HashMap<>();
    private Map<String, Channel> mChannels = new HashMap<>();

    private Repository(Context context) {
        mContext = context;
        mDbHelper = new DbOpenHelper(context);
        mPrefs = context.getSharedPreferences("repository", Context.MODE_PRIVATE);
        mRootUrl = context.getString(R.string.root_site_url);
        // The size argument is one eighth of the maximum heap in bytes, capped at
        // Integer.MAX_VALUE so the cast to int cannot wrap; a 256 MB heap gives 32 MB.
        mBitmapCache = new BitmapLruCache(context.getResources(), new File(context.getCacheDir(), "images"),
                (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE));

        // Restoring the last saved config makes hasData true at startup without a download; an
        // unreadable copy is only logged, and the repository starts empty until the next update.
        String json = mPrefs.getString(KEY_CONFIG, null);
        if (json != null) {
            try {
                setConfig(parseConfig(json));
            } catch (JSONException | RuntimeException ex) {
                Log.e(TAG, "Stored config is unreadable", ex);
            }
        }
    }

    /**
     * Fetches the config, then the articles of each channel (of the REGIONS section only the chosen
     * region), broadcasting ACTION_CONFIG_CHANGED when the config changed and then
     * ACTION_CHANNEL_UPDATED per channel.
     */
    public void updateData() throws DataLoadException {
        synchronized (mUpdateLock) {
            String json = fetch("config.json");
            Config config;
            try {
                // Parsing comes before anything is saved, so a malformed config throws and leaves
                // the stored copy and the current maps as they were.
                config = parseConfig(json);
            } catch (JSONException | RuntimeException ex) {
                throw new DataLoadException("Malformed config", ex);
            }
            // An unchanged config keeps its instances and is not broadcast again: the sidebar takes
            // each broadcast as new data and opens its default section.
            if (!hasData() || !json.equals(mPrefs.getString(KEY_CONFIG, null))) {
                // commit writes synchronously, so the next comparison reads exactly this text;
                // with no data yet the config is always stored and broadcast.
                mPrefs.edit().putString(KEY_CONFIG, json).commit();
                setConfig(config);
                broadcast(new Intent("com.oblatix.news.ACTION_CONFIG_CHANGED"));
            }

            // The channel list comes from the freshly parsed config even when it matched the
            // stored one. In the REGIONS section only the channel whose id equals the chosen
            // region is taken: with region "north", channels "north" and "south" give only the
            // leaves under "north". Every other section contributes all its channels.
            String regionId = ApplicationPreferencesHelper.getRegionId(mContext);
            List<String> pending = new ArrayList<>();
            for (Section section : config.getSections()) {
                for (Channel channel : section.getChannels()) {
                    if (section.getType() != SectionType.REGIONS || channel.getId().equals(regionId)) {
                        collectLeafChannelIds(channel, pending);
                    }
                }
            }

            // Each turn loads one channel. The first pending id is the default, but the urgent
            // queue is drained until an id that is still pending turns up, and urgent ids that are
            // not pending are discarded. For pending [a, b, c] and queue [x, c], x is dropped, c
            // is loaded next and pending becomes [a, b].
            while (!pending.isEmpty()) {
                String channelId = pending.get(0);
                for (String urgent = mUrgentChannelIds.poll(); urgent != null; urgent = mUrgentChannelIds.poll()) {
                    if (pending.contains(urgent)) {
                        channelId = urgent;
                        break;
                    }
                }
                pending.remove(channelId);

                // The id is percent-encoded so reserved characters cannot change the path. A
                // failed download or malformed feed throws out of the loop: channels already
                // stored keep their new articles, the rest keep their old ones, and the cleanup
                // below is skipped.
                String doc = fetch("channels/" + Uri.encode(channelId) + ".json");
                try {
                    storeChannel(channelId, new JSONObject(doc).getJSONArray("articles"));
                } catch (JSONException | RuntimeException ex) {
                    throw new DataLoadException("Malformed channel " + channelId, ex);
                }
                // Sent only after storeChannel has committed, so a receiver that queries this
                // channel sees the new articles.
                broadcast(new Intent("com.oblatix.news.ACTION_CHANNEL_UPDATED").putExtra("channelId", channelId));
            }
            // Ids still queued once every channel is loaded are thrown away so they do not reorder
            // the next update.
            mUrgentChannelIds.clear();

            // Articles that no channel lists any more go, unless starred.
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // Articles are deleted first so the two following subqueries see them gone and remove
            // their categories and images. Starred articles survive even when no channel lists
            // them, and so do their categories and images.
            db.delete("articles", "starred = 0 AND id NOT IN (SELECT articleId FROM channels)", null);
            db.delete("categories", "articleId NOT IN (SELECT id FROM articles)", null);
            db.delete("images", "articleId NOT IN (SELECT id FROM articles)", null);
        }
    }

    /**
     * Downloads the images of the stored articles into the disk layer of the bitmap cache.
     */
    public void preloadImages() {
        // Runs without mUpdateLock and works from the image URLs stored so far.
        for (String url : queryStrings("SELECT DISTINCT url FROM images")) {
            // An image already in the disk cache is not downloaded again.
            if (mBitmapCache.getFromDiskCache(url, 1, 1) != null) {
                continue;
            }
            try {
                // A failed download or unparsable URL is logged and skipped, so one bad image does
                // not stop the rest; the stream is closed even when the cache put throws.
                InputStream is = DownloadUtil.getStream(new URI(url));
                try {
                    mBitmapCache.put(url, is, 0, 0, BitmapLruCache.CacheMode.DISK);
                } finally {
                    is.close();
                }
            } catch (IOException | URISyntaxException ex) {
                Log.w(TAG, "Cannot preload " + url, ex);
            }
        }
    }

    /**
     * True once a config has been parsed, from preferences at startup or from a download; it says
     * nothing about whether any articles are stored.
     */
    public synchronized boolean hasData() {
        return mConfig != null;
    }

    public synchronized List<Section> getSections() {
        return mConfig == null ? Collections.<Section>emptyList() : mConfig.getSections();
    }

    public synchronized String getTvUrl() {
        return mConfig == null ? null : mConfig.getTv();
    }

    public synchronized String getRadioUrl() {
        return mConfig == null ? null : mConfig.getRadio();
    }

    public synchronized Section getSection(String id) {
        return id == null ? null : mSections.get(id);
    }

    public synchronized Channel getChannel(String id) {
        return id == null ? null : mChannels.get(id);
    }

    /**
     * storeChannel writes a channelMeta row at the end of its transaction. So this is true once
     * the channel has been stored at least once, even with zero articles, and false until its
     * first download has committed.
     */
    public boolean isChannelLoaded(String channelId) {
        return DatabaseUtils.queryNumEntries(mDbHelper.getReadableDatabase(), "channelMeta", "channelId = ?",
                new String[] {channelId}) > 0;
    }

    /**
     * Gets the articles of a channel, newest first; a null category or limit means all.
     */
    public List<Article> getArticles(String channelId, String category, Integer limit) {
        // Every value is bound as a parameter in placeholder order; channel "c", category "k" and
        // limit 10 give args ["c", "k", "10"] and a query ending in "LIMIT ?".
        List<String> args = new ArrayList<>();
        args.add(channelId);
        String sql = "SELECT " + ARTICLE_COLUMNS + " FROM articles a JOIN channels c ON c.articleId = a.id"
                + " WHERE c.channelId = ?";
        if (category != null) {
            sql += " AND a.id IN (SELECT articleId FROM categories WHERE category = ?)";
            args.add(category);
        }
        // Articles with the same pubDate keep the order of the channel's feed, which storeChannel
        // saved as sort.
        sql += " ORDER BY a.pubDate DESC, c.sort";
        if (limit != null) {
            sql += " LIMIT ?";
            args.add(limit.toString());
        }
        return queryArticles(sql, args.toArray(new String[args.size()]));
    }

    public List<String> getCategories() {
        return queryStrings("SELECT DISTINCT category FROM categories ORDER BY category");
    }

    public Article getArticle(String id) {
        if (id == null) {
            return null;
        }
        // Looks the article up without any channel, so a starred article that no channel lists any
        // more is still found.
        List<Article> res = queryArticles("SELECT " + ARTICLE_COLUMNS + " FROM articles a WHERE a.id = ?", id);
        return res.isEmpty() ? null : res.get(0);
    }

    public List<Article> getFavorites() {
        return queryArticles("SELECT " + ARTICLE_COLUMNS + " FROM articles a WHERE a.starred = ? ORDER BY a.pubDate DESC", "1");
    }

    public void setArticleStarred(String id, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("starred", starred ? 1 : 0);
        // The starred flag is what keeps an article through the cleanup at the end of updateData.
        // The broadcast below is sent even when no row has this id.
        mDbHelper.getWritableDatabase().update("articles", values, "id = ?", new String[] {id});

        broadcast(new Intent("com.oblatix.news.ACTION_ARTICLE_STARRED_CHANGED")
                .putExtra("articleId", id)
                .putExtra("starred", starred));
    }

    public boolean isArticleStarred(String id) {
        Cursor c = mDbHelper.getReadableDatabase().rawQuery("SELECT starred FROM articles WHERE id = ?", new String[] {id});
        try {
            // An unknown id has no row and counts as not starred.
            return c.moveToFirst() && c.getInt(0) != 0;
        } finally {
            c.close();
        }
    }

    /**
     * Asks a running update, or the next one, to load this channel before the others. Does not block.
     */
    public void askUpdateChannelFaster(String channelId) {
        // The id takes effect the next time updateData picks a channel, and is dropped there if
        // that channel is not pending.
        mUrgentChannelIds.add(channelId);
    }

    public BitmapLruCache getBitmapCache() {
        return mBitmapCache;
    }

    /**
     * Turns a media URL as stored into an absolute URL on the news site; preview asks for the
     * list-size variant of an image.
     */
    public String getFullMediaUrl(String url, boolean preview) {
        if (url == null) {
            return null;
        }
        try {
            // A relative URL is resolved against the root URL and an absolute one is kept. The
            // preview flag is added as a query parameter: "img/a.jpg" becomes the root followed by
            // "img/a.jpg?preview", and "img/a.jpg?w=2" ends in "img/a.jpg?w=2&preview". A
            // malformed result gives null.
            String full = new URL(new URL(mRootUrl), url).toString();
            return preview ? full + (full.indexOf('?') < 0 ? "?" : "&") + "preview" : full;
        } catch (MalformedURLException ex) {
            Log.w(TAG, "Bad media URL " + url, ex);
            return null;
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private String fetch(String path) throws DataLoadException {
        try {
            // The path is appended to the root URL as is, and the whole response is decoded as
            // UTF-8; any download or URI failure becomes a DataLoadException naming the path.
            return new String(DownloadUtil.download(new URI(mRootUrl + path)), "UTF-8");
        } catch (IOException | URISyntaxException ex) {
            throw new DataLoadException("Cannot load " + path, ex);
        }
    }

    /**
     * The new indexes are built completely before they are assigned, all inside the instance
     * monitor, so getSection and getChannel never see a half-filled map. A channel id that appears
     * twice maps to the last channel indexed under it.
     */
    private synchronized void setConfig(Config config) {
        Map<String, Section> sections = new HashMap<>();
        Map<String, Channel> channels = new HashMap<>();
        for (Section section : config.getSections()) {
            sections.put(section.getId(), section);
            indexChannels(section.getChannels(), channels);
        }
        mConfig = config;
        mSections = sections;
        mChannels = channels;
    }

    /**
     * Recurses into child channels so nested channels can be looked up by id as well; a null list
     * ends the branch.
     */
    private static void indexChannels(List<Channel> list, Map<String, Channel> index) {
        if (list != null) {
            for (Channel channel : list) {
                index.put(channel.getId(), channel);
                indexChannels(channel.getChannels(), index);
            }
        }
    }

    /**
     * A parent adds no id of its own, only its leaves. Duplicates are skipped, so a leaf reached
     * through two sections is fetched once: X with children X1 and X2, plus a second section
     * listing X2, gives [X1, X2].
     */
    private static void collectLeafChannelIds(Channel channel, List<String> target) {
        if (channel.hasChannels()) {
            for (Channel child : channel.getChannels()) {
                collectLeafChannelIds(child, target);
            }
        } else if (!target.contains(channel.getId())) {
            target.add(channel.getId());
        }
    }

    private static Config parseConfig(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray jsonSections = root.getJSONArray("sections");
        List<Section> sections = new ArrayList<>();
        // A one-element array serves as a counter shared by the recursive parseChannels calls. Ids
        // are handed out depth-first from 1 across all sections: section A with X (children X1,
        // X2) and Y numbers X=1, X1=2, X2=3, Y=4, so the same config text always gives the same
        // dbIds.
        long[] nextDbId = {1};
        for (int i = 0; i < jsonSections.length(); i++) {
            JSONObject js = jsonSections.getJSONObject(i);
            // A missing or unknown "type" becomes SectionType.UNKNOWN instead of failing; a
            // missing "id" or "title" throws JSONException, which callers report as an unreadable
            // config.
            Section section = Section.builder()
                    .id(js.getString("id"))
                    .type(parseEnum(SectionType.class, js.optString("type"), SectionType.UNKNOWN))
                    .title(js.getString("title"))
                    .channels(new ArrayList<Channel>())
                    .build();
            parseChannels(js.optJSONArray("channels"), section, null, nextDbId);
            sections.add(section);
        }
        return Config.builder()
                .sections(sections)
                .tv(optString(root, "tv"))
                .radio(optString(root, "radio"))
                .build();
    }

    /**
     * Adds the channels to the parent, or to the section when there is none; each channel gets the
     * next dbId.
     */
    private static void parseChannels(JSONArray array, Section section, Channel parent, long[] nextDbId) throws JSONException {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jc = array.getJSONObject(i);
            // "id" and "title" are required, other text fields default to null, and an unknown
            // type becomes ChannelType.UNKNOWN. The dbId is taken before the children are parsed,
            // so a parent always has a lower number than its children.
            Channel channel = Channel.builder()
                    .dbId(nextDbId[0]++)
                    .id(jc.getString("id"))
                    .imposedType(parseEnum(ChannelType.class, jc.optString("type"), ChannelType.UNKNOWN))
                    .title(jc.getString("title"))
                    .shortDescription(optString(jc, "shortDescription"))
                    .description(optString(jc, "description"))
                    .previewUrl(optString(jc, "preview"))
                    .section(section)
                    .parent(parent)
                    .build();
            if (parent == null) {
                section.getChannels().add(channel);
            } else {
                parent.addChannel(channel);
            }
            parseChannels(jc.optJSONArray("channels"), section, channel, nextDbId);
        }
    }

    /**
     * Stores the articles of one channel, in one transaction; an article already stored keeps its
     * _id and starred flag.
     */
    private void storeChannel(String channelId, JSONArray articles) throws JSONException {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Removing this channel's links first means articles dropped from the feed lose their
            // membership here; they stay in articles until the cleanup in updateData finds no
            // channel listing them.
            db.delete("channels", "channelId = ?", new String[] {channelId});
            for (int i = 0; i < articles.length(); i++) {
                JSONObject ja = articles.getJSONObject(i);
                String id = ja.getString("id");
                JSONArray categories = ja.optJSONArray("categories");
                JSONArray media = ja.optJSONArray("media");
                // Missing arrays are stored as "[]" so queryArticles can always parse
                // jsonCategories and jsonMedia.
                if (categories == null) {
                    categories = new JSONArray();
                }
                if (media == null) {
                    media = new JSONArray();
                }

                ContentValues values = new ContentValues();
                values.put("pubDate", ja.getLong("pubDate"));
                values.put("title", ja.getString("title"));
                values.put("description", optString(ja, "description"));
                values.put("content", optString(ja, "content"));
                values.put("publisher", optString(ja, "publisher"));
                values.put("author", optString(ja, "author"));
                values.put("link", optString(ja, "link"));
                values.put("jsonCategories", categories.toString());
                values.put("jsonMedia", media.toString());
                // Updating first keeps an existing row's _id and starred flag, since neither is in
                // values; only a new article is inserted, with starred 0.
                if (db.update("articles", values, "id = ?", new String[] {id}) == 0) {
                    values.put("id", id);
                    values.put("starred", 0);
                    db.insertOrThrow("articles", null, values);
                }

                values = new ContentValues();
                values.put("channelId", channelId);
                values.put("articleId", id);
                // sort is the article's position in this feed, which getArticles uses to break
                // pubDate ties.
                values.put("sort", i);
                db.insertWithOnConflict("channels", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                // An article's categories and images are replaced wholesale from its current feed
                // entry, so when several channels list it, the channel stored last decides.
                // Insertion conflicts are ignored rather than aborting the transaction.
                db.delete("categories", "articleId = ?", new String[] {id});
                for (int j = 0; j < categories.length(); j++) {
                    values = new ContentValues();
                    values.put("category", categories.getString(j));
                    values.put("articleId", id);
                    db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }

                db.delete("images", "articleId = ?", new String[] {id});
                for (String url : getImageUrls(parseMedia(media))) {
                    values = new ContentValues();
                    values.put("articleId", id);
                    values.put("url", url);
                    db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }

            ContentValues meta = new ContentValues();
            meta.put("channelId", channelId);
            // Seconds since the epoch; the presence of this row is what isChannelLoaded checks.
            meta.put("dateModified", System.currentTimeMillis() / 1000L);
            db.insertWithOnConflict("channelMeta", null, meta, SQLiteDatabase.CONFLICT_REPLACE);

            // Any JSONException above skips this, so endTransaction rolls back and the channel
            // keeps its previous articles and links.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The URLs the screens ask the bitmap cache for: the article's thumbnail in the list and full
     * sizes, and each photo and media thumbnail in full size.
     */
    private List<String> getImageUrls(List<MediaItem> media) {
        List<String> urls = new ArrayList<>();
        // The first item's thumbnail is also requested in its preview variant; photos and every
        // thumbnail are requested full size.
        if (!media.isEmpty() && media.get(0).hasThumbnail()) {
            urls.add(getFullMediaUrl(media.get(0).getThumbnail().getUrl(), true));
        }
        for (MediaItem item : media) {
            if (item.getType() == MediaItemType.PHOTO) {
                urls.add(getFullMediaUrl(item.getUrl(), false));
            }
            if (item.hasThumbnail()) {
                urls.add(getFullMediaUrl(item.getThumbnail().getUrl(), false));
            }
        }
        // getFullMediaUrl returns null for a malformed URL, and those entries are removed here;
        // duplicate URLs can remain.
        urls.removeAll(Collections.singleton(null));
        return urls;
    }

    private List<String> queryStrings(String sql) {
        List<String> res = new ArrayList<>();
        Cursor c = mDbHelper.getReadableDatabase().rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                res.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return res;
    }

    private List<Article> queryArticles(String sql, String... args) {
        Cursor c = mDbHelper.getReadableDatabase().rawQuery(sql, args);
        try {
            List<Article> res = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                // pubDay is derived from pubDate on each read rather than stored, so it follows
                // the device's current time zone.
                long pubDate = c.getLong(2);
                List<String> categories = new ArrayList<>();
                List<MediaItem> media;
                try {
                    JSONArray jc = new JSONArray(c.getString(9));
                    for (int i = 0; i < jc.length(); i++) {
                        categories.add(jc.getString(i));
                    }
                    media = parseMedia(new JSONArray(c.getString(10)));
                } catch (JSONException ex) {
                    // updateData parsed the same text before storing it.
                    throw new IllegalStateException(ex);
                }
                // A null content column is read as an empty string, while the other nullable text
                // columns stay null.
                res.add(Article.builder()
                        .dbId(c.getLong(0))
                        .id(c.getString(1))
                        .pubDate(pubDate)
                        .pubDay(getDayStart(pubDate))
                        .title(c.getString(3))
                        .description(c.getString(4))
                        .content(c.isNull(5) ? "" : c.getString(5))
                        .publisher(c.getString(6))
                        .author(c.getString(7))
                        .link(c.getString(8))
                        .categories(categories)
                        .mediaItems(media)
                        .build());
            }
            return res;
        } finally {
            c.close();
        }
    }

    /**
     * Media items of an unknown type are left out.
     */
    private static List<MediaItem> parseMedia(JSONArray array) throws JSONException {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jm = array.getJSONObject(i);
            // A missing "type" reads as an empty string, which matches no constant, so the item is
            // dropped like any unknown type. "url" is required, and a missing width or height
            // reads as 0.
            MediaItemType type = parseEnum(MediaItemType.class, jm.optString("type"), MediaItemType.UNKNOWN);
            if (type == MediaItemType.UNKNOWN) {
                continue;
            }
            List<Thumbnail> thumbnails = new ArrayList<>();
            JSONArray jt = jm.optJSONArray("thumbnails");
            for (int j = 0; jt != null && j < jt.length(); j++) {
                JSONObject t = jt.getJSONObject(j);
                thumbnails.add(Thumbnail.builder().url(t.getString("url")).width(t.optInt("width")).height(t.optInt("height")).build());
            }
            items.add(MediaItem.builder()
                    .type(type)
                    .url(jm.getString("url"))
                    .width(jm.optInt("width"))
                    .height(jm.optInt("height"))
                    .author(optString(jm, "author"))
                    .title(optString(jm, "title"))
                    .description(optString(jm, "description"))
                    .thumbnails(thumbnails)
                    .build());
        }
        return items;
    }

    /**
     * Local midnight of the day of a time, both in seconds.
     */
    private static long getDayStart(long seconds) {
        // Uses the default time zone: a time at 15:30 local on some day returns the seconds of
        // 00:00 local on that day. The multiply and divide are exact because the result is a whole
        // second.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(seconds * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000L;
    }

    private static String optString(JSONObject json, String key) {
        // A missing key and an explicit JSON null both give null, so absent fields are stored as
        // SQL NULL rather than as an empty or "null" string.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static <T extends Enum<T>> T parseEnum(Class<T> type, String name, T fallback) {
        try {
            // The name must match a constant exactly, case included; anything else gives the
            // fallback.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
