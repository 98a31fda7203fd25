/*
 * Section kinds: UNKNOWN, MAIN, RUBRICS, REGIONS, PHOTO and VIDEO.
 */
package com.oblatix.news.api;

public enum SectionType {
	UNKNOWN,
	MAIN,
	RUBRICS,
	REGIONS,
	PHOTO,
	VIDEO;
}
