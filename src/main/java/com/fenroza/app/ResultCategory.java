/*
 * A set of result categories, each holding a display label in label.
 */
package com.fenroza.app;

public enum ResultCategory {
	MUSIC("Music"),MOVIE("Movies"),BOOKS("Books"),TRAVEL("Travel"),FOOD("Food"),BING("Bing"),DESTINATION("Destination"),TVSHOW("TvShow");

	String label;

	private ResultCategory(String label){ this.label = label;}
}
