/*
 * Builds the navigation sidebar from sections delivered by a SidebarLoader and passes clicks to
 * the host activity, which is cast to MainActivityWithSidebar. onActivityCreated starts the
 * loader, and each onLoadFinished rebuilds mSidebarItems, which pairs every clickable
 * CheckedTextView with a UI state and, for article items, section and channel coordinates. The
 * click listener and notifyActivityUiState both search that shared list: the first to navigate,
 * the second to move the checked mark. mDataVersion is kept across saved state, so a default page
 * is chosen and opened only when the loader delivers a result with a different version.
 */
package com.oblatix.news.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.oblatix.news.api.Channel;
import com.oblatix.news.api.Section;
import com.oblatix.news.api.SectionType;

import java.util.ArrayList;
import java.util.List;

public class SidebarFragment extends Fragment implements LoaderManager.LoaderCallbacks<SidebarLoader.Result> {

  private static final String TAG = "NEWS-SidebarFragment";
  private static final String KEY_DATA_VERSION = "dataVersion";
  private static final int LOADER_ID = 101;
  private final List<SidebarItem> mSidebarItems = new ArrayList<>();
  /**
   * Version of the last result used to pick a default page; 0 until the first load, and restored
   * in onActivityCreated so a recreated fragment does not navigate again for a result it already
   * handled.
   */
  private long mDataVersion = 0;

  public SidebarFragment() {
    setRetainInstance(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "CREATE view for sidebar fragment");
    return inflater.inflate(R.layout.sidebar, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState != null) {
      mDataVersion = savedInstanceState.getLong(KEY_DATA_VERSION);
    }
    getLoaderManager().initLoader(LOADER_ID, null, this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putLong(KEY_DATA_VERSION, mDataVersion);
  }

  /**
   * For ARTICLES, items match by section. For any other state, the last item added with that state
   * is checked. Only the check marks change; nothing navigates.
   */
  public void notifyActivityUiState(MainActivityBase.UiState uiState, Coordinates coord) {
    if (coord == null && uiState == MainActivityBase.UiState.ARTICLES) {
      throw new IllegalArgumentException("Argument 'coord' must not be null when 'uiState' is 'ARTICLES'");
    }
    SidebarItem curItem = null;
    for (SidebarItem item : mSidebarItems) {
      if (item.uiState == uiState) {
        if (uiState == MainActivityBase.UiState.ARTICLES) {
          if (item.coordinates.section.equals(coord.section)) {
            // The first item of the section is taken, and a later one replaces it only if its
            // channel equals coord.channel. Example: items (S, null) and (S, B) with coord (S, B)
            // give the second; with coord (S, C) the first stays.
            if (curItem == null ||
                (item.coordinates.channel != null && item.coordinates.channel.equals(coord.channel))) {
              curItem = item;
            }
          }
        } else {
          curItem = item;
        }
      }
    }
    // Unchecks every other item; if nothing matched, no item is checked.
    for (SidebarItem item : mSidebarItems) {
      item.view.setChecked(item == curItem);
    }
  }

  /**
   * Finds the clicked item by view identity. Article items navigate through onMenuPathSelected,
   * with REGIONS sections first resolving their channel from the saved region id; items without
   * coordinates are dispatched by view id.
   */
  private final View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      SidebarItem curItem = null;
      for (SidebarItem item : mSidebarItems) {
        if (item.view == view) {
          curItem = item;
        }
      }

      // Reached when the clicked view is not in mSidebarItems, for example a section view dropped
      // when onLoadFinished rebuilt the list; the click only logs.
      if (curItem == null) {
        Log.e(TAG, "View was lost at some point");

      } else if (curItem.coordinates != null) {
        final Section section = curItem.coordinates.section;
        // REGIONS items are stored with a null channel by buildNavigationItem, so the channel is
        // chosen here from the region id saved in preferences.
        if (section != null && section.getType() == SectionType.REGIONS) {
          String regionId = ApplicationPreferencesHelper.getRegionId(getActivity());
          Channel region = null;
          for (Channel c : section.getChannels()) {
            if (c.getId().equals(regionId)) {
              region = c;
            }
          }
          // No channel matches the saved id, either because none was saved or because the id is
          // not among this section's channels, so the user must choose.
          if (region == null) {
            // No region chosen yet: ask the user to pick one
            final String[] items = new String[section.getChannels().size()];
            for (int i = 0; i < section.getChannels().size(); i++) {
              items[i] = section.getChannels().get(i).getTitle();
            }
            // Titles are listed in channel order, so the index i passed to the dialog callback
            // maps back to the same channel.
            new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_choose_region_title).setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    Channel region = section.getChannels().get(i);
                    // Saving the id first means later clicks on this item find the region at the
                    // loop above and skip the dialog.
                    ApplicationPreferencesHelper.setRegionId(getActivity(), region.getId());

                    // Update database
                    Intent intent = new Intent(getActivity(), DataLoadService.class);
                    getActivity().startService(intent);

                    ((MainActivityWithSidebar) getActivity()).onMenuPathSelected(new Coordinates(section, region));
                  }
                }).create().show();
          } else {
            ((MainActivityWithSidebar) getActivity()).onMenuPathSelected(new Coordinates(curItem.coordinates.section, region));
          }
        } else {
          ((MainActivityWithSidebar) getActivity()).onMenuPathSelected(curItem.coordinates);
        }
      } else {
        // Items without coordinates are the fixed entries, told apart only by their layout id.
        if (view.getId() == R.id.sidebar_item_favorites) {
          ((MainActivityWithSidebar) getActivity()).onFavoritesSelected();
        } else if (view.getId() == R.id.sidebar_item_about) {
          ((MainActivityWithSidebar) getActivity()).onAboutSelected();
        } else if (view.getId() == R.id.sidebar_item_about_developer) {
          ((MainActivityWithSidebar) getActivity()).onAboutDeveloperSelected();
        } else if (view.getId() == R.id.sidebar_item_settings) {
          ((MainActivityWithSidebar) getActivity()).onSettingsSelected();
        }
      }
    }
  };

  @Override
  public Loader<SidebarLoader.Result> onCreateLoader(int id, Bundle bundle) {
    Log.d(TAG, "Create sidebar loader");
    // This fragment only starts the one loader under LOADER_ID.
    if (id != LOADER_ID) {
      throw new IllegalArgumentException("Argument 'id' must be equal to 'LOADER_ID' constant");
    }

    SidebarLoader loader = new SidebarLoader(getActivity());
    // Leaves at least 2000 ms between the end of one load and the start of the next, so a burst of
    // config-changed broadcasts causes at most one reload in that window.
    loader.setUpdateThrottle(2000);
    return loader;
  }

  /**
   * Picks the channel an item points to. REGIONS always gets null. Otherwise the walk starts at
   * root, or at the section's top-level channels when root is null, and descends while a level has
   * exactly one channel. Example: root A with only child B, and B with three children, gives B; a
   * null root over a section with two channels gives null.
   */
  private Coordinates buildNavigationItem(Section section, Channel root) {
    Channel channel;
    if (section.getType() == SectionType.REGIONS) {
      channel = null;
    } else {
      // Descend through single-child levels
      List<Channel> channels = root == null ? section.getChannels() : root.getChannels();
      Channel deepest = root;
      while (channels != null && channels.size() == 1) {
        deepest = channels.get(0);
        channels = deepest.getChannels();
      }
      channel = deepest;
    }
    return new Coordinates(section, channel);
  }

  @Override
  public void onLoadFinished(Loader<SidebarLoader.Result> sidebarLoaderResultLoader, SidebarLoader.Result result) {
    // A null result means the repository had no data; the previous items and views stay as they
    // are.
    if (result == null || result.sections == null) {
      return;
    }

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    boolean flatten = getActivity().getResources().getBoolean(R.bool.flatten_hierarchy);
    View rootView = getView();
    // Cleared so each view is listed once; the fixed items are registered again below on every
    // load.
    mSidebarItems.clear();

    ViewGroup pnlSections = (ViewGroup) getView().findViewById(R.id.sidebar_pnl_sections);
    pnlSections.removeAllViews();

    // Fixed items are optional in the layout, and only those found are added.
    CheckedTextView favoritesView = (CheckedTextView) rootView.findViewById(R.id.sidebar_item_favorites);
    if (favoritesView != null) {
      favoritesView.setOnClickListener(mOnItemClickListener);
      mSidebarItems.add(new SidebarItem(MainActivityBase.UiState.FAVORITES, null, favoritesView));
    }

    CheckedTextView settingsView = (CheckedTextView) rootView.findViewById(R.id.sidebar_item_settings);
    if (settingsView != null) {
      settingsView.setOnClickListener(mOnItemClickListener);
      mSidebarItems.add(new SidebarItem(MainActivityBase.UiState.SETTINGS, null, settingsView));
    }

    CheckedTextView aboutView = (CheckedTextView) rootView.findViewById(R.id.sidebar_item_about);
    if (aboutView != null) {
      // A hidden item is still added to the list, so notifyActivityUiState can still check it.
      if (!getActivity().getResources().getBoolean(R.bool.sidebar_show_about_item)) {
        aboutView.setVisibility(View.GONE);
      }
      aboutView.setOnClickListener(mOnItemClickListener);
      mSidebarItems.add(new SidebarItem(MainActivityBase.UiState.ABOUT, null, aboutView));
    }

    CheckedTextView aboutDeveloperView = (CheckedTextView) rootView.findViewById(R.id.sidebar_item_about_developer);
    if (aboutDeveloperView != null) {
      if (!getActivity().getResources().getBoolean(R.bool.sidebar_show_about_developer_item)) {
        aboutDeveloperView.setVisibility(View.GONE);
      }
      aboutDeveloperView.setOnClickListener(mOnItemClickListener);
      // Shares the ABOUT state with the about item.
      mSidebarItems.add(new SidebarItem(MainActivityBase.UiState.ABOUT, null, aboutDeveloperView));
    }

    List<Coordinates> navigationItems = new ArrayList<>(result.sections.size());
    for (Section section : result.sections) {
      // Sections of an unknown type get no item.
      if (section.getType() == SectionType.UNKNOWN) {
        Log.e(TAG, "Current application version does not know how to handle section '" + section.getTitle() + "'");
        continue;
      }

      // With flatten on, each top-level channel of a non-REGIONS section becomes its own item; a
      // REGIONS section always stays a single item.
      if (!flatten || section.getType() == SectionType.REGIONS) {
        navigationItems.add(buildNavigationItem(section, null));
      } else {
        for (Channel child : section.getChannels()) {
          navigationItems.add(buildNavigationItem(section, child));
        }
      }
    }

    for (Coordinates coord : navigationItems) {
      CheckedTextView view = (CheckedTextView) inflater.inflate(R.layout.sidebar_item, pnlSections, false);
      view.setOnClickListener(mOnItemClickListener);
      // Shows the channel title when a channel was resolved, otherwise the section title.
      view.setText(coord.channel != null ? coord.channel.getTitle() : coord.section.getTitle());
      pnlSections.addView(view);

      mSidebarItems.add(new SidebarItem(MainActivityBase.UiState.ARTICLES, coord, view));
    }

    // Runs only for a result whose version differs from the last one handled, including a first
    // load after the fragment starts from 0.
    if (mDataVersion != result.version) {
      mDataVersion = result.version;

      //Now detecting default page
      SidebarItem defaultItem = null;
      // A MAIN section wins at once; otherwise the first RUBRICS item is kept. Fixed items have no
      // coordinates and are skipped. Example: RUBRICS x, RUBRICS y, MAIN z gives z; RUBRICS x,
      // RUBRICS y gives x.
      for (SidebarItem si : mSidebarItems) {
        if (si.coordinates == null || si.coordinates.section == null) {
          continue;
        }
        Section s = si.coordinates.section;
        if (s.getType() == SectionType.MAIN) {
          defaultItem = si;
          break;
        } else if (s.getType() == SectionType.RUBRICS) {
          if (defaultItem == null || defaultItem.coordinates.section.getType() != SectionType.RUBRICS) {
            defaultItem = si;
          }
        }
      }

      //Navigate only if section was found
      if (defaultItem != null) {
        final Coordinates coordinates = defaultItem.coordinates;

        // The Handler is bound to the main thread this callback runs on, so navigation happens in
        // a later message, after onLoadFinished has returned.
        new Handler().post(new Runnable() { public void run() {
          ((MainActivityWithSidebar) getActivity()).onMenuPathSelected(false, coordinates);
        }});
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<SidebarLoader.Result> sidebarLoaderResultLoader) {
  }

  /**
   * The constructor requires coordinates only for ARTICLES and forbids them otherwise, which is
   * why the click listener can use a null check on coordinates to tell section items from fixed
   * ones.
   */
  private static final class SidebarItem {

    public final MainActivityBase.UiState uiState;
    public final Coordinates coordinates;
    public final CheckedTextView view;

    public SidebarItem(MainActivityBase.UiState uiState, Coordinates coordinates, CheckedTextView view) {
      if (view == null) {
        throw new IllegalArgumentException("Argument 'view' must not be null");
      }
      if (uiState == null) {
        throw new IllegalArgumentException("Argument 'uiState' must not be null");
      }
      if (uiState == MainActivityBase.UiState.ARTICLES && coordinates == null) {
        throw new IllegalArgumentException("Argument 'coordinates' must not be null when 'uiState' is 'ARTICLES'");
      }
      if (uiState != MainActivityBase.UiState.ARTICLES && coordinates != null) {
        throw new IllegalArgumentException("Argument 'coordinates' must be null when 'uiState' is NOT 'ARTICLES'");
      }

      this.uiState = uiState;
      this.coordinates = coordinates;
      this.view = view;
    }
  }
}
