/*
 * Media kinds; MediaItem builds a thumbnail from its own URL only for PHOTO items.
 */
package com.oblatix.news.api;

public enum MediaItemType {
	UNKNOWN,
	PHOTO,
	VIDEO,
	AUDIO;
}
