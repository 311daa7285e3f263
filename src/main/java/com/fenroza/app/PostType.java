/*
 * String constants for the six kinds of post, from discussion and questions to recommendations,
 * sharing and looking to meet.
 */
package com.fenroza.app;

public final class PostType {
    public static String discuss = "DISCUSS";
    public static String question = "QUESTION";
    public static String askRecommendation = "ASK_RECOMMENDATION";
    public static String recommend = "RECOMMEND";
    public static String share = "SHARE";
    public static String lookingToMeet = "LOOKING_TO_MEET";
}
