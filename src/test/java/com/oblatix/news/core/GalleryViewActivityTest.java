/*
 * Opens the gallery on an article with the extras that the reader's gallery tile sends, after
 * Host.LoadedNewsSite has loaded the site. It checks the photo pager and its captions, the
 * hand-off of a video to a player, and that a double-tap zoom survives a later layout.
 */
package com.oblatix.news.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solnonix.shared.AllowableViewPager;
import ru.solnonix.shared.NewspaperPageView;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Host.LoadedNewsSite site = new Host.LoadedNewsSite();

    /** Opens the gallery as the reader's gallery tile does. */
    private GalleryViewActivity open(String articleId) throws Exception {
        Intent intent = new Intent(app, GalleryViewActivity.class)
                .putExtra(GalleryViewActivity.EXTRA_ARTICLE_ID, articleId)
                .putExtra(GalleryViewActivity.EXTRA_TITLE, "Культура");
        GalleryViewActivity activity = Robolectric.buildActivity(GalleryViewActivity.class, intent).setup().get();
        // Gallery pages are tagged with their position, so the wait ends once page 0 is built.
        Host.idleUntil(() -> activity.findViewById(R.id.pager).findViewWithTag(0) != null);
        return activity;
    }

    private static String text(GalleryViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePhotosWithTheirCaptions() throws Exception {
        GalleryViewActivity activity = open("c1");
        AllowableViewPager pager = (AllowableViewPager) activity.findViewById(R.id.pager);

        assertEquals("Культура", activity.getSupportActionBar().getTitle());
        // c1 has three photos, and the page indicator is shown for them.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator).getVisibility());
        assertEquals("Закат", text(activity, R.id.txt_title));
        assertEquals("Автор: А. Смирнова", text(activity, R.id.txt_author));

        pager.setCurrentItem(1);
        // The caption follows the current page, so after moving to item 1 its title appears once
        // the change is processed.
        Host.idleUntil(() -> "Море".equals(text(activity, R.id.txt_title)));
        // The caption panel hides by itself a few seconds after the start.
        Host.idleUntil(() -> activity.findViewById(R.id.pnl_info).getVisibility() == View.GONE);
    }

    @Test
    public void videoItemHandsOffToThePlayer() throws Exception {
        GalleryViewActivity activity = open("c2");
        activity.findViewById(R.id.pager).findViewWithTag(0).performClick();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://news.oblatix.example:8180/media/festival.mp4", play.getDataString());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void zoomedPhotoKeepsItsZoomOnLaterLayouts() throws Exception {
        GalleryViewActivity activity = open("c1");
        NewspaperPageView page = (NewspaperPageView) activity.findViewById(R.id.pager).findViewWithTag(0);
        // Zooming needs the loaded bitmap, so the wait runs until the page holds a
        // CacheableBitmapDrawable.
        Host.idleUntil(() -> page.getDrawable() instanceof CacheableBitmapDrawable);
        // An ACTION_UP event at (10, 10) is passed to the double-tap handler. After it, the zoomed
        // image must allow horizontal scrolling.
        page.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(page.isHorizontalScrollPossible());

        // A new layout pass runs over one second of looper time, and horizontal scrolling must
        // still be possible after it.
        page.requestLayout();
        Host.idleFor(1);
        assertTrue(page.isHorizontalScrollPossible());
    }
}
