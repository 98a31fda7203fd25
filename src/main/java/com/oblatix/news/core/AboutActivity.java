/*
 * Shows a static about screen. The raw HTML resource is read into a TextView with clickable links,
 * and a tap on the text or on the wrapper panel closes the activity. Phones are locked to
 * portrait. The action bar gets a title but is hidden at once.
 */
package com.oblatix.news.core;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.IOException;

import ru.solnonix.shared.StreamUtils;
import ru.solnonix.shared.Utils;

public class AboutActivity extends SherlockActivity {
    private static final String TAG = "NEWS-AboutActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only non-tablets are locked to sensor portrait; tablets keep any orientation.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.about_title);
        actionBar.hide();

        setContentView(R.layout.about);

        String aboutText = null;
        // On IOException the error is only logged and aboutText stays null when it reaches
        // Html.fromHtml below.
        try {
            aboutText = StreamUtils.readStreamAsStringAndClose(getResources().openRawResource(R.raw.about));
        } catch (IOException ex) {
            Log.e(TAG, "UNREAL: reading about.html raw resource as string failed", ex);
        }

        TextView txtAbout = (TextView) findViewById(R.id.txt_about);

        txtAbout.setText(Html.fromHtml(aboutText));
        // LinkMovementMethod lets the links in the rendered HTML be followed by touch.
        txtAbout.setMovementMethod(LinkMovementMethod.getInstance());
        txtAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The wrapper panel closes the screen too, so a tap outside the text also dismisses it.
        findViewById(R.id.pnlWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
