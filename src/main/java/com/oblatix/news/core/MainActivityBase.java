package com.oblatix.news.core;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.oblatix.news.api.Article;
import com.oblatix.news.api.Channel;

import net.norvetro.Apricot;

/**
 * The main screen's part that the list fragments talk to: the title, the Apricot section, and
 * what a tap on a list row opens.
 */
public abstract class MainActivityBase extends SherlockFragmentActivity {

    /**
     * Tells the sidebar which kind of content is showing.
     */
    public static enum UiState {
        ARTICLES, FAVORITES, SETTINGS, ABOUT
    }

    /**
     * Shows the articles at the given coordinates in the content pane.
     */
    public abstract void onMenuPathSelected(Coordinates coord);

    /**
     * The fragments' titles go to the action bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * A null id deactivates the current Apricot section.
     */
    public void setApricotSection(String id) {
        setApricotSection(id, null, null);
    }

    public void setApricotSection(String id, String type, String name) {
        if (id == null) {
            Apricot.deactivateCurrentSection();
        } else {
            Apricot.activateSection(this, id, type, name);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Apricot stays inactive while the screen is paused. The screens activate their section
        // again when shown.
        Apricot.deactivateCurrentSection();
    }

    /**
     * Opens the reader on the article, paging through the channel it was listed under.
     */
    public void onArticleItemClick(ArticleListFragment fragment, Coordinates coord, Article article, Channel channel) {
        Intent intent = new Intent(this, ArticleReadActivity.class);
        // A null section or channel is passed on as a null extra.
        intent.putExtra(ArticleReadActivity.EXTRA_SECTION_ID, coord.section == null ? null : coord.section.getId());
        intent.putExtra(ArticleReadActivity.EXTRA_CHANNEL_ID, channel == null ? null : channel.getId());
        intent.putExtra(ArticleReadActivity.EXTRA_CATEGORY, coord.category);
        intent.putExtra(ArticleReadActivity.EXTRA_ARTICLE_ID, article.getId());
        startActivity(intent);
    }

    public void onChannelTitleItemClick(ArticleListFragment fragment, Coordinates coord, Channel channel) {
        // The title and the footer of a channel both open that channel in the same section.
        onMenuPathSelected(new Coordinates(coord.section, channel));
    }

    public void onChannelFooterItemClick(ArticleListFragment fragment, Coordinates coord, Channel channel) {
        onMenuPathSelected(new Coordinates(coord.section, channel));
    }

    /**
     * Opens the reader on the article, paging through the favourites.
     */
    public void onFavoritesItemClick(FavoritesListFragment fragment, Article article) {
        Intent intent = new Intent(this, ArticleReadActivity.class);
        // Replaces the section, channel and category extras, so the reader pages through
        // favourites instead.
        intent.putExtra(ArticleReadActivity.EXTRA_READ_FAVORITES, true);
        intent.putExtra(ArticleReadActivity.EXTRA_ARTICLE_ID, article.getId());
        startActivity(intent);
    }
}
