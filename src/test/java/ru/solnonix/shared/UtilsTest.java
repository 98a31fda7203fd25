/*
 * Robolectric tests of shared UI helpers: Russian day and month names in a date format, scaling
 * and measuring in AdvancedImageView, bitmap reuse in AutoRecycleImageView, an ExpandableFrame
 * built in code, and panning in NewspaperPageView. The helpers filled and pixel build a solid
 * bitmap and read one pixel of a view drawn into a fresh bitmap. The image checks therefore look
 * at what is actually drawn, not at internal state.
 */
package ru.solnonix.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dateFormatTakesNamesFromPinnedArrays() {
        // Calendar months count from zero. The expected strings use the genitive month forms that
        // the day-then-month order needs, both full and short.
        Calendar date = new GregorianCalendar(2026, Calendar.MARCH, 4); // a Wednesday
        assertEquals("среда, 4 марта",
                Utils.getDateFormat(RuntimeEnvironment.getApplication(), "EEEE, d MMMM").format(date.getTime()));
        assertEquals("ср, 4 мар",
                Utils.getDateFormat(RuntimeEnvironment.getApplication(), "EEE, d MMM").format(date.getTime()));
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int pixel(View view, int x, int y) {
        // The view must already be laid out, since the bitmap takes its current width and height.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    /** The exact config stretches the image over the view, also after another layout and a new image of the same size. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void advancedImageViewKeepsAnExactImageStretched() {
        AdvancedImageView view = new AdvancedImageView(app);
        view.setAutoMatrixConfig(0x3300); // EXACT
        view.setImageBitmap(filled(10, 10, Color.RED));
        // The second layout with the same bounds checks that a repeated layout keeps the stretch.
        // Pixel (90, 40), near the far corner of the 100x50 view, is covered by the 10x10 image
        // only when it is stretched.
        view.layout(0, 0, 100, 50);
        view.layout(0, 0, 100, 50);
        assertEquals(Color.RED, pixel(view, 90, 40));
        // A new bitmap of the same size must be stretched too, with no new layout.
        view.setImageBitmap(filled(10, 10, Color.BLUE));
        assertEquals(Color.BLUE, pixel(view, 90, 40));
    }

    /** Growing to a wide image's aspect under a wrap_content width and no height limit. */
    @Test
    public void advancedImageViewGrowsWithinTheWidthItHas() {
        AdvancedImageView view = new AdvancedImageView(app);
        view.setPadding(10, 10, 10, 10);
        view.setAdjustViewBounds(true);
        view.setAllowViewBoundsToGrow(true);
        view.setImageBitmap(filled(20, 10, Color.RED));
        // The padding is 10 on each side. The 300 limit leaves 280 for content, the 20x10 image
        // scales to 280x140, and padding brings the height to 140 + 20 = 160.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void autoRecycleImageViewKeepsTheBitmapItShows() {
        AutoRecycleImageView view = new AutoRecycleImageView(app);
        Bitmap bitmap = filled(4, 4, Color.RED);
        // Setting the bitmap already shown a second time must not recycle it.
        view.setImageBitmap(bitmap);
        view.setImageBitmap(bitmap);
        assertFalse(bitmap.isRecycled());
    }

    /** A frame made in code: with no collapsed height a click folds nothing; content within one is measured as is. */
    @Test
    public void expandableFrameMadeInCode() {
        ExpandableFrame frame = new ExpandableFrame(app);
        // The layout params come from code, not XML attributes: a fixed width of 100 and a
        // wrap_content height.
        frame.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(new View(app), new FrameLayout.LayoutParams(100, 50));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        frame.measure(unspecified, unspecified);
        // No collapsed height has been set, so the click is expected to start no animation.
        frame.performClick();
        assertNull(frame.getAnimation());
        // A collapsed height of 80, above the content's 50, leaves the frame at the content's own
        // 50.
        frame.setCollapsedHeight(80);
        frame.measure(unspecified, unspecified);
        assertEquals(50, frame.getMeasuredHeight());
    }

    /** A page view from a layout pans under a finger that rested a moment before it moved. */
    @Test
    public void newspaperPageViewFromLayoutPansAfterAPause() {
        // This two-argument constructor is the one layout inflation uses, given here with no
        // attributes.
        NewspaperPageView view = new NewspaperPageView(app, null);
        view.setImageBitmap(filled(100, 400, Color.RED));
        view.layout(0, 0, 100, 100);
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 60, 0));
        // Idling the main looper for one second lets the finger rest after the down event before
        // the move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 50, 20, 0));
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The finger moves from y 60 to 20, a drag of 40 upward, so the vertical translation is
        // expected near -40, within 0.5.
        assertEquals(-40f, values[Matrix.MTRANS_Y], 0.5f);
    }
}
