package com.oblatix.news.core;

import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.AdServers;
import standin.NewsSite;

/**
 * The README's start command (not a test; surefire runs it only when named with -Dtest=Launcher).
 * It starts the stand-ins, then does the host's part in starting the launcher activity: the first
 * data load runs, the first section opens, and the screen goes to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h800dp")
public class Launcher {

    @Test
    public void start() throws Exception {
        NewsSite site = NewsSite.start();
        AdServers.start();
        try {
            MainActivityWithSidebar activity = Robolectric.buildActivity(MainActivityWithSidebar.class).setup().get();
            // Robolectric only records the DataLoadService start that setup asks for, so the first
            // data load is run here.
            Host.loadData();
            final ListView list = (ListView) activity.findViewById(android.R.id.list);
            // The list has a header and a footer, so more than two children means at least one row
            // is laid out.
            Host.idleUntil(() -> list != null && list.getChildCount() > 2);

            File png = new File("target/start.png");
            Host.screenshot(activity, png);
            List<String> texts = new ArrayList<>();
            Host.collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("Screen: " + png.getAbsolutePath());
            for (String text : texts) {
                System.out.println("  " + text);
            }
        } finally {
            site.stop();
        }
    }
}
