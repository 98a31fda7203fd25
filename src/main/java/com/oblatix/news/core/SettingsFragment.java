/*
 * Shows two settings, a four-step text size and an image preload switch, reads their stored values
 * when the view is built and writes each user change straight back through
 * ApplicationPreferencesHelper. The radio buttons map to sizes by index across two parallel
 * arrays. On every resume it sets the host activity's title, so the host must be a
 * MainActivityBase.
 */
package com.oblatix.news.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

/**
 * Settings in the main screen's content pane: the text size and "preload images", stored through
 * ApplicationPreferencesHelper.
 */
public class SettingsFragment extends Fragment {
    /**
     * Index i here pairs with index i of FONT_SIZE_IDS, and the initial check loop assumes these
     * sizes ascend.
     */
    private static final int[] FONT_SIZES = {
            ApplicationPreferencesHelper.FONT_SIZE_SMALL,
            ApplicationPreferencesHelper.FONT_SIZE_NORMAL,
            ApplicationPreferencesHelper.FONT_SIZE_LARGE,
            ApplicationPreferencesHelper.FONT_SIZE_XLARGE };
    private static final int[] FONT_SIZE_IDS = {
            R.id.settings_font_small,
            R.id.settings_font_normal,
            R.id.settings_font_large,
            R.id.settings_font_xlarge };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);

        // A stored size between two steps checks the lower one.
        int fontSize = ApplicationPreferencesHelper.getCurrentFontSize(getActivity());
        RadioGroup fontSizes = (RadioGroup) view.findViewById(R.id.settings_font_size);
        // Every step at or below the stored size is checked in turn and the last one checked wins,
        // so a stored size below FONT_SIZE_SMALL checks no button at all.
        for (int i = 0; i < FONT_SIZES.length; i++) {
            if (fontSize >= FONT_SIZES[i]) {
                fontSizes.check(FONT_SIZE_IDS[i]);
            }
        }
        // Attached only after the initial check, so building the view does not write the stored
        // size back.
        fontSizes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A cleared group reports -1, which matches no ID, so nothing is saved.
                for (int i = 0; i < FONT_SIZE_IDS.length; i++) {
                    if (FONT_SIZE_IDS[i] == checkedId) {
                        ApplicationPreferencesHelper.setFontSize(getActivity(), FONT_SIZES[i]);
                    }
                }
            }
        });

        CheckBox preloadImages = (CheckBox) view.findViewById(R.id.settings_preload_images);
        preloadImages.setChecked(ApplicationPreferencesHelper.getPreloadImages(getActivity()));
        // As with the sizes, the listener is attached after setChecked so the initial value is not
        // saved again.
        preloadImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationPreferencesHelper.setPreloadImages(getActivity(), isChecked);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Throws ClassCastException if this fragment is hosted by any other activity.
        MainActivityBase activity = (MainActivityBase) getActivity();
        activity.setTitle(getString(R.string.settings_title));
        activity.setApricotSection(null);
    }
}
