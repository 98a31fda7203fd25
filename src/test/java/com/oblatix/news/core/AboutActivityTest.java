/*
 * Checks under Robolectric that the about screen fills its text view from HTML with exactly one
 * link span, and that a tap on that text finishes the activity.
 */
package com.oblatix.news.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheAboutHtmlAndClosesOnATap() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        TextView about = (TextView) activity.findViewById(R.id.txt_about);

        assertTrue(about.getText().toString().contains("Новости"));
        // The cast to Spanned holds only if the text was set as styled text, and exactly one
        // URLSpan must cover the whole length.
        assertEquals(1, ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class).length);

        about.performClick();
        assertTrue(activity.isFinishing());
    }
}
