/*
 * Hosts the sidebar fragment and a single content fragment, and swaps the content when the sidebar
 * or a list asks to navigate. On a fresh start it also starts DataLoadService and decides whether
 * the sidebar opens. After a recreation it reuses the restored fragments and the saved sidebar
 * visibility. Every navigation tells the sidebar the new UI state and, unless the sidebar passes
 * false, hides the sidebar again.
 */
package com.oblatix.news.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

import net.norvetro.Apricot;

/**
 * The launcher: the sidebar of sections beside the content pane, which shows an article list,
 * the favourites or the settings. The home button shows and hides the sidebar; while it shows,
 * the content is pushed aside.
 */
public class MainActivityWithSidebar extends MainActivityBase {
    private static final String TAG_SIDEBAR = "sidebar";
    private static final String TAG_CONTENT = "content";
    private static final String KEY_SIDEBAR_VISIBLE = "sidebarVisible";

    private SidebarFragment mSidebar;
    private View mSidebarView;
    private View mContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        mSidebarView = findViewById(R.id.sidebar);
        mContentView = findViewById(R.id.content);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Initialised on every creation, before the sidebar fragment is added below; the test-mode
        // flag comes from a boolean resource.
        Apricot.init(this, getResources().getBoolean(R.bool.apricot_run_in_test_mode));

        // After a recreation the fragment manager has restored the fragments already.
        FragmentManager fm = getSupportFragmentManager();
        mSidebar = (SidebarFragment) fm.findFragmentByTag(TAG_SIDEBAR);
        // Adding a new sidebar unconditionally would put a second one on top of the restored
        // fragment.
        if (mSidebar == null) {
            mSidebar = new SidebarFragment();
            fm.beginTransaction().add(R.id.sidebar, mSidebar, TAG_SIDEBAR).commit();
        }

        if (savedInstanceState == null) {
            // Only on a fresh start, so a rotation does not start another load;
            // EXTRA_AUTO_RESTART_WHEN_CONNECTED is set to true.
            startService(new Intent(this, DataLoadService.class)
                    .putExtra(DataLoadService.EXTRA_AUTO_RESTART_WHEN_CONNECTED, true));

            // The sidebar opens by itself only on the very first launch.
            boolean firstLaunch = !ApplicationPreferencesHelper.getFirstLaunchSidebarShown(this);
            if (firstLaunch) {
                ApplicationPreferencesHelper.setFirstLaunchSidebarShown(this);
            }
            // Only the first launch opens the sidebar; later fresh launches start with it hidden.
            setSidebarVisible(firstLaunch);
        } else {
            setSidebarVisible(savedInstanceState.getBoolean(KEY_SIDEBAR_VISIBLE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Visibility is the only sidebar state saved; setSidebarVisible recomputes the content
        // shift from it on restore.
        outState.putBoolean(KEY_SIDEBAR_VISIBLE, mSidebarView.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button toggles the sidebar from its current visibility.
            setSidebarVisible(mSidebarView.getVisibility() != View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setSidebarVisible(boolean visible) {
        mSidebarView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Shifts the content right by the sidebar's width instead of resizing it, for example by
        // 240 px if the dimension is 240 px; hiding resets the shift to 0.
        mContentView.setTranslationX(visible ? getResources().getDimensionPixelSize(R.dimen.sidebar_width) : 0);
    }

    private void showContent(Fragment fragment, UiState uiState, Coordinates coord, boolean hideSidebar) {
        // Replacing under one tag keeps exactly one content fragment in the pane.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, TAG_CONTENT).commit();
        mSidebar.notifyActivityUiState(uiState, coord);
        if (hideSidebar) {
            setSidebarVisible(false);
        }
    }

    @Override
    public void onMenuPathSelected(Coordinates coord) {
        // Calls through the base class, such as taps on channel titles and footers, always close
        // the sidebar.
        onMenuPathSelected(true, coord);
    }

    /**
     * The sidebar passes false for its own first navigation, which leaves the sidebar as it is.
     */
    public void onMenuPathSelected(boolean hideSidebar, Coordinates coord) {
        ArticleListFragment fragment = new ArticleListFragment();
        fragment.setCoordinates(coord);
        showContent(fragment, UiState.ARTICLES, coord, hideSidebar);
    }

    public void onFavoritesSelected() {
        showContent(new FavoritesListFragment(), UiState.FAVORITES, null, true);
    }

    public void onSettingsSelected() {
        showContent(new SettingsFragment(), UiState.SETTINGS, null, true);
    }

    public void onAboutSelected() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void onAboutDeveloperSelected() {
        startActivity(new Intent(this, WebActivity.class)
                .putExtra(WebActivity.EXTRA_URL, getString(R.string.about_developer_url))
                .putExtra(WebActivity.EXTRA_TITLE, getString(R.string.about_developer_title)));
    }
}
