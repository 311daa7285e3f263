/*
 * String constants for post events; likePostComment's string also appears in both
 * NotificationTypes arrays.
 */
package com.fenroza.app;

public final class PostEventType {
    public static String createPost = "CREATE_POST";
    public static String likePost = "LIKE_POST";
    public static String commentPost = "COMMENT_POST";
    public static String joinMeetup = "JOIN_MEETUP";
    public static String likePostComment = "LIKE_POST_COMMENT";
    public static String spamPost = "SPAM_POST";
    public static String spamPostComment = "SPAM_POST_COMMENT";
}
