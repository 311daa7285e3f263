/*
 * String constants naming the kinds of item a feed can hold.
 */
package com.fenroza.app;

public final class FeedItemType {
    public static String post = "POST";
    public static String postComment = "POST_COMMENT";
    public static String resultsEnd = "RESULTS_END";
}
