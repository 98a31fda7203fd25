/*
 * Drives the main screen with its sidebar under Robolectric against a NewsSite server started for
 * each test, and checks what the screen lists and which screens and intents its taps lead to.
 * setUp starts the site, resets Host's statics, builds the activity through its lifecycle, checks
 * that the launch asked for DataLoadService with auto-restart, then runs the data load and waits
 * for the sidebar sections; tearDown stops the site. Tests reach views by id or by shown text
 * through Host helpers and wait with Host.idleUntil, because lists fill asynchronously. Repository
 * and ApplicationPreferencesHelper are read and written directly to set up or check state that
 * outlives the views.
 */
package com.oblatix.news.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.oblatix.news.api.Repository;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NewsSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityWithSidebarTest {
    /**
     * Robolectric's application for the test; its shadow records service starts, and it is the
     * context for preferences and the Repository.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private NewsSite site;
    /**
     * Kept so that recreatedScreenFindsItsFragments can recreate this same activity with its saved
     * state.
     */
    private ActivityController<MainActivityWithSidebar> controller;
    private MainActivityWithSidebar activity;

    @Before
    public void setUp() throws Exception {
        // The site runs before the activity is built, so the load started in setUp can reach it;
        // tearDown stops it.
        site = NewsSite.start();
        // Runs before the activity is built, so whatever it resets is in place for this launch.
        Host.resetStatics();
        controller = Robolectric.buildActivity(MainActivityWithSidebar.class).setup();
        activity = controller.get();
        // setup() only records the service start in the shadow application; peekNextStartedService
        // reads it without taking it off the queue.
        Intent service = shadowOf(app).peekNextStartedService();
        assertEquals(DataLoadService.class.getName(), service.getComponent().getClassName());
        // The default passed is false, so the assertion holds only if the intent really carries
        // the extra set to true.
        assertTrue(service.getBooleanExtra(DataLoadService.EXTRA_AUTO_RESTART_WHEN_CONNECTED, false));
        // Robolectric records the service start but does not run the service, so the load it would
        // do is run here.
        Host.loadData();
        // Sections arrive asynchronously; waiting for at least one child keeps every test from
        // reading an empty sidebar.
        Host.idleUntil(() -> ((ViewGroup) activity.findViewById(R.id.sidebar_pnl_sections)).getChildCount() > 0);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /**
     * Waits until the list exists and has laid out at least one row, then returns it; the view is
     * looked up afresh on each call rather than cached, so the list shown after a section change
     * is the one found.
     */
    private ListView list() throws Exception {
        Host.idleUntil(() -> activity.findViewById(android.R.id.list) != null
                && ((ListView) activity.findViewById(android.R.id.list)).getChildCount() > 0);
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Clicks the first touchable under the sidebar whose texts include the given text as a whole
     * entry; on a miss it fails with the sidebar's texts, touchable count and visibility, so the
     * message shows what was there instead.
     */
    private void clickSidebar(String text) {
        View sidebar = activity.findViewById(R.id.sidebar);
        for (View item : sidebar.getTouchables()) {
            if (Host.texts(item).contains(text)) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("No sidebar item " + text + " in " + Host.texts(sidebar) + " " + sidebar.getTouchables().size() + " " + sidebar.isShown());
    }

    @Test
    public void launchListsSectionsAndOpensTheFirstSection() throws Exception {
        List<String> sidebar = Host.texts(activity.findViewById(R.id.sidebar));
        // The sidebar's texts are in screen order: the first section comes first, then the regions
        // entry.
        assertEquals("Новости", sidebar.get(0));
        assertEquals("Регионы", sidebar.get(1));
        // The title shows that the first section was opened at launch with no tap.
        assertEquals("Новости", activity.getSupportActionBar().getTitle());
        List<String> rows = Host.texts(list());
        assertTrue(rows.toString(), rows.containsAll(List.of("В мире", "Культура", "Фотовыставка открылась", "Репортаж с фестиваля")));
        // Only the rows take taps, not the list's header and footer.
        assertFalse(list().getAdapter().isEnabled(0));
        // getCount includes the header and footer, so position getCount() - 1 is the footer.
        assertFalse(list().getAdapter().isEnabled(list().getCount() - 1));
    }

    @Test
    public void channelShowsItsArticlesByDayWithCategoryTabs() throws Exception {
        // Each tap opens a deeper list that loads asynchronously, so each step waits for a text of
        // the next list before tapping.
        Host.clickRow(list(), "В мире");
        Host.idleUntil(() -> Host.texts(list()).contains("Европа"));
        Host.clickRow(list(), "Европа");
        // A weekday-and-date heading in the rows shows that the channel's articles are grouped by
        // day.
        Host.idleUntil(() -> Host.texts(list()).contains("вторник, 21 мая 2024"));

        assertEquals("Европа", activity.getSupportActionBar().getTitle());
        // The tag radio group's texts are the category tabs in their order.
        assertEquals(List.of("Политика", "Экономика"), Host.texts(activity.findViewById(R.id.radiogroup_tags)));
        List<String> rows = Host.texts(list());
        assertTrue(rows.toString(), rows.containsAll(List.of("Парламент принял бюджет", "понедельник, 20 мая 2024", "Выборы назначены на осень")));
        // The second category's article stays hidden while the first tab is selected.
        assertFalse(rows.contains("Курс евро вырос"));

        // Touchable 1 in the group is the second tab, Экономика; selecting it swaps the rows to
        // that category's articles.
        activity.findViewById(R.id.radiogroup_tags).getTouchables().get(1).performClick();
        Host.idleUntil(() -> Host.texts(list()).contains("Курс евро вырос"));
        assertFalse(Host.texts(list()).contains("Парламент принял бюджет"));

        Host.clickRow(list(), "Курс евро вырос");
        // getNextStartedActivity takes the recorded intent; its extras carry the channel id, the
        // article id and the category of the selected tab.
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("europe", read.getStringExtra(ArticleReadActivity.EXTRA_CHANNEL_ID));
        assertEquals("e2", read.getStringExtra(ArticleReadActivity.EXTRA_ARTICLE_ID));
        assertEquals("Экономика", read.getStringExtra(ArticleReadActivity.EXTRA_CATEGORY));
    }

    @Test
    public void choosingARegionSavesItAndListsThatRegion() throws Exception {
        // The regions entry opens a choice dialog instead of a list.
        clickSidebar("Регионы");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Север", "Юг"}, shadowOf(dialog).getItems());
        // Item 1 is Юг, whose id is saved as south.
        shadowOf(dialog).clickOnItem(1);

        assertEquals("south", ApplicationPreferencesHelper.getRegionId(app));
        // The load is run again, so the list for the saved region is fetched and shown under that
        // region's title.
        Host.loadData();
        Host.idleUntil(() -> Host.texts(list()).contains("На юге начался курортный сезон"));
        assertEquals("Юг", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void favouriteAppearsAndIsSwipedAway() throws Exception {
        // Starring c1 directly in the Repository puts exactly one article into favourites before
        // that section opens.
        Repository.getInstance(app).setArticleStarred("c1", true);
        clickSidebar("Избранное");
        Host.idleUntil(() -> "Избранное".equals(activity.getSupportActionBar().getTitle())
                && Host.texts(list()).contains("Фотовыставка открылась"));

        ListView list = list();
        View row = list.getChildAt(0);
        // The swipe runs along the vertical middle of the first row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at x = 10, moves every 50 px up to three quarters of the width, then up there; for
        // a 640 px wide list the moves run 50 to 450 and the up lands at 480, and event times grow
        // with x, so the gesture has a speed.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 50; x <= list.getWidth() * 3 / 4; x += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, list.getWidth() * 3 / 4, y, 0));

        // The swipe must first unstar the article in the Repository; only then is the empty view
        // expected to show.
        Host.idleUntil(() -> !Repository.getInstance(app).isArticleStarred("c1"));
        Host.idleUntil(() -> activity.findViewById(R.id.noitems).isShown());
        assertFalse(Host.texts(activity.findViewById(android.R.id.list)).contains("Фотовыставка открылась"));
    }

    @Test
    public void favouritesKeepTheirScrollAcrossAReload() throws Exception {
        Repository repo = Repository.getInstance(app);
        // Seven starred articles make a list long enough to scroll; the count of 7 shows that all
        // of them are loaded.
        for (String id : List.of("e3", "e2", "e1", "s2", "s1", "c1", "c2")) {
            repo.setArticleStarred(id, true);
        }
        clickSidebar("Избранное");
        Host.idleUntil(() -> "Избранное".equals(activity.getSupportActionBar().getTitle()) && list().getCount() == 7);
        // Position 2, with its top 30 px above the list's top, is the scroll state that must
        // survive the reload.
        list().setSelectionFromTop(2, -30);
        Host.idleUntil(() -> list().getFirstVisiblePosition() == 2);

        // A star change reloads the list, which remembers and restores its scroll.
        repo.setArticleStarred("c1", true);
        // Gives the reload set off by the star change time to run before the scroll is read.
        Host.idleFor(3);
        assertEquals(2, list().getFirstVisiblePosition());
        // Both the first visible position and its pixel offset must come back exactly as set.
        assertEquals(-30, list().getChildAt(0).getTop());
    }

    @Test
    public void recreatedScreenFindsItsFragments() throws Exception {
        // recreate destroys the activity and builds a new one from saved state; the field is
        // replaced so every later lookup uses the new activity.
        activity = controller.recreate().get();
        Host.idleUntil(() -> Host.texts(list()).contains("Культура"));
        List<String> sidebar = Host.texts(activity.findViewById(R.id.sidebar));
        // Exactly one of each entry: a rebuilt screen that added its fragments a second time would
        // list them twice.
        assertEquals(1, sidebar.stream().filter("Избранное"::equals).count());
        assertEquals(1, sidebar.stream().filter("Регионы"::equals).count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sidebarMovedToAnotherPlaceDrawsAndGetsItsBackgroundAgain() throws Exception {
        View sidebar = activity.findViewById(R.id.sidebar);
        assertNotNull(sidebar.getBackground());
        ViewGroup parent = (ViewGroup) sidebar.getParent();
        // Removing and re-adding at index 0 detaches the sidebar and attaches it again in another
        // place among its siblings.
        parent.removeView(sidebar);
        parent.addView(sidebar, 0);

        View decor = activity.getWindow().getDecorView();
        // Drawing the whole window into a bitmap of the decor's size makes the moved sidebar draw;
        // the wait then requires its background to be set again.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        Host.idleUntil(() -> sidebar.getBackground() != null);
    }

    @Test
    public void settingsStoreTheFontSizeAndPreloading() throws Exception {
        // Known starting values, so each click below flips one to a checkable result: normal to
        // extra large, preloading on to off.
        ApplicationPreferencesHelper.setFontSize(app, ApplicationPreferencesHelper.FONT_SIZE_NORMAL);
        ApplicationPreferencesHelper.setPreloadImages(app, true);
        clickSidebar("Настройки");
        // The settings screen is built asynchronously, so the wait is for one of its buttons.
        Host.idleUntil(() -> activity.findViewById(R.id.settings_font_xlarge) != null);

        activity.findViewById(R.id.settings_font_xlarge).performClick();
        activity.findViewById(R.id.settings_preload_images).performClick();
        // The choices are read back from preferences rather than from the views, so this checks
        // that each click stores its value at once.
        assertEquals(ApplicationPreferencesHelper.FONT_SIZE_XLARGE, ApplicationPreferencesHelper.getCurrentFontSize(app));
        assertFalse(ApplicationPreferencesHelper.getPreloadImages(app));
        // Settings open in place on this screen, so the action bar title changes to them.
        assertEquals("Настройки", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aboutItemsOpenAboutAndTheDevelopersPage() {
        // Each entry starts an activity; every check takes the next recorded intent, so the two
        // starts are read in turn.
        clickSidebar("О программе");
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        clickSidebar("О разработчике");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The developer page's address comes from a string resource and is passed to WebActivity
        // as its URL extra.
        assertEquals(activity.getString(R.string.about_developer_url), web.getStringExtra(WebActivity.EXTRA_URL));
    }
}
