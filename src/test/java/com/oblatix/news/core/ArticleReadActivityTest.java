/*
 * Drives the article reader under Robolectric against the news site that Host.LoadedNewsSite loads
 * before each test. Each test opens the reader with intent extras, either for a channel's article
 * or for the favourites. It then uses Host.idleUntil to advance the main looper until the pager
 * has built the wanted page, which it finds by its article id tag. The tests check titles, the
 * star menu and the Repository's favourites, the share, web and gallery intents, the font size,
 * image loading and the ad banner. Menu clicks go through the activity's shadow, and started
 * activities are read back from it without being launched.
 */
package com.oblatix.news.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatix.news.api.Repository;
import com.oblatix.news.util.ImageSetAsyncTask;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import ru.prinotix.ads.AdsSandbox;
import ru.prinotix.ads.BannerAdView;
import standin.AdServers;


@RunWith(RobolectricTestRunner.class)
public class ArticleReadActivityTest {
    /**
     * Robolectric's application for this test; the intents and Repository.getInstance use it as
     * their context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The rule starts the site and finishes a data load before each test, so the Repository
     * already holds the channels and articles that the tests open.
     */
    @Rule
    public final Host.LoadedNewsSite site = new Host.LoadedNewsSite();

    /** Opens the reader as the article list does, on an article of a channel of the main section. */
    private ArticleReadActivity open(String channelId, String articleId) throws Exception {
        return start(channelId, articleId).get();
    }

    /**
     * Builds the reader through setup, which runs create, start and resume. It then waits until
     * the page of the given article exists, because the pager fills its pages after layout.
     * Returning the controller lets a test drive later lifecycle steps such as pause, resume or
     * destroy.
     */
    private ActivityController<ArticleReadActivity> start(String channelId, String articleId) throws Exception {
        Intent intent = new Intent(app, ArticleReadActivity.class)
                .putExtra(ArticleReadActivity.EXTRA_SECTION_ID, "main")
                .putExtra(ArticleReadActivity.EXTRA_CHANNEL_ID, channelId)
                .putExtra(ArticleReadActivity.EXTRA_ARTICLE_ID, articleId);
        ActivityController<ArticleReadActivity> controller = Robolectric.buildActivity(ArticleReadActivity.class, intent).setup();
        Host.idleUntil(() -> page(controller.get(), articleId) != null);
        return controller;
    }

    private static View page(ArticleReadActivity activity, String articleId) {
        // Pages are tagged with their article id, so this returns null while the pager has not
        // built that page or has dropped it.
        return activity.findViewById(R.id.pager).findViewWithTag(articleId);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheGivenArticleAndPagesToTheNext() throws Exception {
        // The europe channel lists e3, e2, e1, so e2 sits at pager item 1 and e1 at item 2.
        ArticleReadActivity activity = open("europe", "e2");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        assertEquals("Европа", activity.getSupportActionBar().getTitle());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Курс евро вырос", text(page(activity, "e2"), R.id.txt_title));
        // The body goes into the WebView through loadDataWithBaseURL, and the shadow keeps the
        // HTML it was given.
        assertEquals("<p>Евро укрепился на открытии торгов.</p>",
                shadowOf((WebView) page(activity, "e2").findViewById(R.id.wv_text)).getLastLoadDataWithBaseURL().data);

        pager.setCurrentItem(2);
        // The pager builds the newly current page on the looper, so e1's page must be waited for
        // before it is read.
        Host.idleUntil(() -> page(activity, "e1") != null);
        assertEquals("Выборы назначены на осень", text(page(activity, "e1"), R.id.txt_title));
    }

    @Test
    public void starThenUnstarChangesTheMenuAndTheFavourites() throws Exception {
        ArticleReadActivity activity = open("europe", "e3");
        // Host.texts scans the whole window, so it sees the action bar's star item as well as the
        // page; the list itself serves as the failure message.
        View decor = activity.getWindow().getDecorView();
        Repository repo = Repository.getInstance(app);
        assertTrue(Host.texts(decor).toString(), Host.texts(decor).contains("В избранное"));

        shadowOf(activity).clickMenuItem(R.id.mni_star);
        // After starring, the star item gives way to the unstar item, but only once the change is
        // processed, hence the wait.
        Host.idleUntil(() -> Host.texts(decor).contains("Убрать из избранного"));
        assertFalse(Host.texts(decor).contains("В избранное"));
        // The favourites list now begins with e3.
        assertEquals("e3", repo.getFavorites().get(0).getId());

        shadowOf(activity).clickMenuItem(R.id.mni_unstar);
        Host.idleUntil(() -> Host.texts(decor).contains("В избранное"));
        assertTrue(repo.getFavorites().isEmpty());
    }

    @Test
    public void unstarringWhileReadingTheFavouritesDropsThePage() throws Exception {
        // Exactly two articles are starred before the reader opens on the favourites, so its
        // adapter holds those two.
        Repository repo = Repository.getInstance(app);
        repo.setArticleStarred("e2", true);
        repo.setArticleStarred("e3", true);
        Intent intent = new Intent(app, ArticleReadActivity.class)
                .putExtra(ArticleReadActivity.EXTRA_READ_FAVORITES, true)
                .putExtra(ArticleReadActivity.EXTRA_ARTICLE_ID, "e3");
        ArticleReadActivity activity = Robolectric.buildActivity(ArticleReadActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Host.idleUntil(() -> page(activity, "e3") != null);
        assertEquals(2, pager.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.mni_unstar);
        // Unstarring the shown article drops its page from the adapter, which leaves e2 as the
        // only page, and that page is built.
        Host.idleUntil(() -> page(activity, "e3") == null);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Курс евро вырос", text(page(activity, "e2"), R.id.txt_title));

        shadowOf(activity).clickMenuItem(R.id.mni_unstar);
        // Unstarring the last favourite empties the adapter, and the pager keeps no child views.
        Host.idleUntil(() -> pager.getAdapter().getCount() == 0);
        assertEquals(0, pager.getChildCount());
    }

    @Test
    public void closedReaderLeavesNoReceiverOfItsLoaders() throws Exception {
        // A channel reader and a favourites reader are each taken through their whole lifecycle to
        // destroy.
        start("europe", "e3").pause().stop().destroy();
        Intent favourites = new Intent(app, ArticleReadActivity.class).putExtra(ArticleReadActivity.EXTRA_READ_FAVORITES, true);
        Robolectric.buildActivity(ArticleReadActivity.class, favourites).setup().pause().stop().destroy();

        // mActions is LocalBroadcastManager's private map from action to receivers, read by
        // reflection. Once both readers are destroyed, neither loader action may keep a receiver.
        Map<?, ?> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
        assertFalse(actions.toString(), actions.containsKey("com.oblatix.news.ACTION_CHANNEL_UPDATED"));
        assertFalse(actions.toString(), actions.containsKey("com.oblatix.news.ACTION_ARTICLE_STARRED_CHANGED"));
    }

    @Test
    public void shareStartsTheChooser() throws Exception {
        ArticleReadActivity activity = open("europe", "e3");
        shadowOf(activity).clickMenuItem(R.id.mni_share);

        // getNextStartedActivity returns the intent passed to startActivity. Here it is a chooser
        // that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the article title, a space, then the article's link on the site.
        assertEquals("Парламент принял бюджет http://news.oblatix.example:8180/articles/e3.html",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openOnWebStartsWebActivityWithTheLink() throws Exception {
        ArticleReadActivity activity = open("europe", "e3");
        shadowOf(activity).clickMenuItem(R.id.mni_open_web);

        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The same link is handed to WebActivity as its URL extra.
        assertEquals("http://news.oblatix.example:8180/articles/e3.html", web.getStringExtra(WebActivity.EXTRA_URL));
    }

    @Test
    public void fontSizeToggleRaisesTheStoredSizeAndTheText() throws Exception {
        ArticleReadActivity activity = open("europe", "e3");
        TextView title = (TextView) page(activity, "e3").findViewById(R.id.txt_title);
        // The size before the toggle, compared with the size after it.
        float before = title.getTextSize();
        // the theme's text view style, as any text view of the layout takes it
        assertEquals(new TextView(activity, null).getCurrentTextColor(), title.getCurrentTextColor());

        shadowOf(activity).clickMenuItem(R.id.mni_fontsize);
        // One toggle from the starting size stores FONT_SIZE_LARGE and enlarges the open page's
        // text at once, with no wait.
        assertEquals(ApplicationPreferencesHelper.FONT_SIZE_LARGE, ApplicationPreferencesHelper.getCurrentFontSize(app));
        assertTrue(title.getTextSize() > before);
    }

    @Test
    public void galleryTileCountsThePhotosAndOpensTheGallery() throws Exception {
        // Article c1 of the culture channel has three photos, so the tile shows a count of three.
        ArticleReadActivity activity = open("culture", "c1");
        View gallery = page(activity, "c1").findViewById(R.id.pnl_gallery);
        assertEquals("3 фотографии", text(gallery, R.id.txt_gallery_count));

        gallery.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The tile opens the gallery with the article id, and with the channel title as the screen
        // title.
        assertEquals(GalleryViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c1", intent.getStringExtra(GalleryViewActivity.EXTRA_ARTICLE_ID));
        assertEquals("Культура", intent.getStringExtra(GalleryViewActivity.EXTRA_TITLE));
    }

    @Test
    public void imageLoadedWithoutACacheEndsOnTheNoImageDrawable() throws Exception {
        // The preview image view of a built page serves as the target of the task.
        ImageView image = (ImageView) page(open("europe", "e3"), "e3").findViewById(R.id.img_preview);
        Drawable noImage = new ColorDrawable(Color.WHITE);
        // Only the no-image and progress drawables are set. The wait compares by identity, so the
        // view must end on this exact noImage instance.
        new ImageSetAsyncTask(image, "http://news.oblatix.example:8180/media/red.png",
                new ImageSetAsyncTask.Options().noImageDrawable(noImage).progressDrawable(new ColorDrawable(Color.GRAY))).exec();
        Host.idleUntil(() -> image.getDrawable() == noImage);
    }

    @Test
    public void articleTextShowsTheBannerAndTracksItsImpression() throws Exception {
        // The reader is started and laid out before the ad servers run.
        ActivityController<ArticleReadActivity> controller = start("europe", "e3");
        AdServers.start();
        try {
            AdsSandbox.freshAdsManager();
            // back to the laid-out reader: the ad settings now arrive and the banner goes into the text
            controller.pause().resume();
            ArticleReadActivity activity = controller.get();
            // Waits for the banner with the ad library's view id, then checks that the reader's
            // pnl_container is its parent.
            Host.idleUntil(() -> activity.findViewById(R.id.prinotix_banner_view_id) != null);
            BannerAdView banner = (BannerAdView) activity.findViewById(R.id.prinotix_banner_view_id);
            assertEquals(activity.findViewById(R.id.pnl_container), banner.getParent());

            // The banner's first child holds the ad's WebView as its own first child.
            WebView web = (WebView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
            ShadowWebView page = shadowOf(web);
            Host.idleUntil(() -> page.getLastLoadDataWithBaseURL() != null);
            assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Advertisement 320x50"));
            // Robolectric's WebView finishes no page by itself
            page.getWebViewClient().onPageFinished(web, page.getLastLoadDataWithBaseURL().baseUrl);
            // The ad server's event log must record an impression once the page has finished, and
            // after that the banner reports that it shows an ad.
            Host.idleUntil(() -> String.join("\n", AdServers.events()).contains("event=impression"));
            assertTrue(banner.isShowingAd());
        } finally {
            // Runs even when an assertion fails, so later tests start with the ad library settled
            // and the servers stopped.
            AdsSandbox.settle();
            AdServers.stop();
        }
    }
}
