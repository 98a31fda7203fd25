/*
 * Checks WebActivity under Robolectric: started with a URL and a title in its intent, it shows the
 * title and loads that URL; started without a URL, it finishes at once.
 */
package com.oblatix.news.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void loadsTheGivenUrlUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.EXTRA_URL, "http://news.oblatix.example:8180/a1.html")
                .putExtra(WebActivity.EXTRA_TITLE, "Статья");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        // The WebView is the content frame's first child; its shadow records the last URL passed
        // to it for loading.
        WebView browser = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Статья", activity.getSupportActionBar().getTitle());
        assertEquals("http://news.oblatix.example:8180/a1.html",
                shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void finishesWithoutAUrl() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();

        // The intent carries no EXTRA_URL, so the activity must already be finishing after setup.
        assertTrue(activity.isFinishing());
    }
}
