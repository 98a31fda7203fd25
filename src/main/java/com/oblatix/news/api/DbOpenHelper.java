/*
 * Defines and builds the SQLite schema for a local news store: an articles table keyed by a unique
 * text id, plus link tables that tie article ids to channels (with a sort order), to categories
 * and to image URLs. It also holds a channelMeta table with one modified time per channel.
 * onCreate and onUpgrade both go through createDb, which makes every table first and then its
 * indexes. An upgrade drops all five tables and rebuilds them empty, so a version change discards
 * stored data instead of migrating it.
 */
package com.oblatix.news.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DbOpenHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "news";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
	 * empties every table.
	 */
	public static final int DB_VERSION = 8;

	private static final String SQL_CREATE_TABLE_ARTICLES = ""
			+ "CREATE TABLE articles ("
			+ "    _id INTEGER NOT NULL PRIMARY KEY,"
			+ "    id TEXT NOT NULL UNIQUE,"
			+ "    starred INT NOT NULL,"
			+ "    pubDate INT NOT NULL,"
			+ "    title TEXT NOT NULL,"
			+ "    description TEXT,"
			+ "    content TEXT,"
			+ "    publisher TEXT,"
			+ "    author TEXT,"
			+ "    link TEXT,"
			+ "    jsonCategories TEXT,"
			+ "    jsonMedia TEXT"
			+ ")";

	/**
	 * The composite key lets one article belong to many channels, but only once per channel.
	 */
	private static final String SQL_CREATE_TABLE_CHANNELS = ""
			+ "CREATE TABLE channels ("
			+ "    channelId TEXT NOT NULL,"
			+ "    articleId TEXT NOT NULL,"
			+ "    sort INT NOT NULL,"
			+ "    PRIMARY KEY (channelId, articleId)"
			+ ")";

	private static final String SQL_CREATE_TABLE_CATEGORIES = ""
			+ "CREATE TABLE categories ("
			+ "    category TEXT NOT NULL,"
			+ "    articleId TEXT NOT NULL,"
			+ "    PRIMARY KEY (category, articleId)"
			+ ")";

	private static final String SQL_CREATE_TABLE_IMAGES = ""
			+ "CREATE TABLE images ("
			+ "    articleId TEXT NOT NULL,"
			+ "    url TEXT NOT NULL,"
			+ "    PRIMARY KEY (articleId, url)"
			+ ")";

	/**
	 * One row per channel id, because channelId is the primary key.
	 */
	private static final String SQL_CREATE_TABLE_META = ""
			+ "CREATE TABLE channelMeta ("
			+ "    channelId TEXT NOT NULL PRIMARY KEY,"
			+ "    dateModified INT NOT NULL"
			+ ")";

	private static final String
			SQL_CREATE_INDEX_CHANNELS_BY_ARTICLE_ID = ""
			+ "CREATE INDEX idx_channels_by_articleId "
			+ "   ON channels (articleId)";
	private static final String
			SQL_CREATE_INDEX_CHANNELS_BY_CHANNEL_ID = ""
			+ "CREATE INDEX idx_channels_by_channelId "
			+ "   ON channels (channelId)";
	private static final String
			SQL_CREATE_INDEX_CHANNELS_BY_SORT = ""
			+ "CREATE INDEX idx_channels_by_sort "
			+ "   ON channels (sort)";

	private static final String
			SQL_CREATE_INDEX_CATEGORIES_BY_ARTICLE_ID = ""
			+ "CREATE INDEX idx_categories_by_articleId "
			+ "   ON categories (articleId)";
	private static final String
			SQL_CREATE_INDEX_CATEGORIES_BY_CATEGORY = ""
			+ "CREATE INDEX idx_categories_by_category "
			+ "   ON categories (category)";

	private static final String
			SQL_CREATE_INDEX_IMAGES_BY_ARTICLE_ID = ""
			+ "CREATE INDEX idx_images_by_articleId "
			+ "   ON images (articleId)";

	private static final String
			SQL_CREATE_INDEX_ARTICLES_BY_DATE_DESC = ""
			+ "CREATE INDEX idx_articles_by_pubDate_desc "
			+ "   ON articles (pubDate DESC)";

	public DbOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Tables come before indexes because each CREATE INDEX needs its table to exist. None of the
	 * statements use IF NOT EXISTS, so this must only run when the tables and indexes are absent.
	 */
	private void createDb(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE_ARTICLES);
		db.execSQL(SQL_CREATE_TABLE_CHANNELS);
		db.execSQL(SQL_CREATE_TABLE_CATEGORIES);
		db.execSQL(SQL_CREATE_TABLE_IMAGES);
		db.execSQL(SQL_CREATE_TABLE_META);

		// The link tables get an index on each key column separately, so lookups by article id
		// alone or by channel or category alone don't need a full scan.
		db.execSQL(SQL_CREATE_INDEX_CHANNELS_BY_ARTICLE_ID);
		db.execSQL(SQL_CREATE_INDEX_CHANNELS_BY_CHANNEL_ID);
		db.execSQL(SQL_CREATE_INDEX_CHANNELS_BY_SORT);
		db.execSQL(SQL_CREATE_INDEX_CATEGORIES_BY_ARTICLE_ID);
		db.execSQL(SQL_CREATE_INDEX_CATEGORIES_BY_CATEGORY);
		db.execSQL(SQL_CREATE_INDEX_IMAGES_BY_ARTICLE_ID);
		db.execSQL(SQL_CREATE_INDEX_ARTICLES_BY_DATE_DESC);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDb(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Each DROP has its own try so a table missing from an older schema doesn't stop the
			// other drops or the rebuild.
			db.execSQL("DROP TABLE channelMeta");
		} catch (Exception ex) {}
		try {
			db.execSQL("DROP TABLE channels");
		} catch (Exception ex) {}
		try {
			db.execSQL("DROP TABLE categories");
		} catch (Exception ex) {}
		try {
			db.execSQL("DROP TABLE images");
		} catch (Exception ex) {}
		try {
			db.execSQL("DROP TABLE articles");
		} catch (Exception ex) {}

		// This runs only after all drops, so the CREATE statements don't collide with surviving
		// tables.
		createDb(db);
	}
}
