/*
 * Two public arrays of notification type strings, the second covering social interactions.
 */
package com.fenroza.app;

public final class NotificationTypes {
    /**
     * Thirty-three type names in written order, with no entry repeated.
     */
    public static String[] allNotificationTypes = {
            "FIRST_NOTIF", "FB_EXISTING_FRIENDS", "FOLLOW", "FB_FRIEND_JOINED", "FOLLOW_POST",
            "COMMENT_ON_POST", "LIKE_POST_COMMENT", "REFERRED_POST_NOTIF", "INVITEE_NOTIF", "COLLEGE_UNLOCKED",
            "MCP_ADD_DESC", "MEETUP_JOIN", "MEETUP_COMMENT", "MEETUP_JOIN_REQUEST", "MEETUP_JOIN_APPROVE",
            "MESSAGE_APPROVE", "FENROZA_POST", "FENROZA_MEETUP", "DISCOVERY_TAB", "FRIENDS_TAB",
            "SETTINGS_TAB", "HOME_TAB", "FENROZA_HASHTAG", "RECOS_FOR_YOU", "SET_BIO", "FRIEND_CREATED_POST",
            "CREATE_POST_RECO", "FAVOURITE", "REQUEST_TO_POST", "USER_MENTIONS_IN_POST", "USER_MENTIONS_IN_COMMENT",
            "USER_MENTIONS_IN_MEETUP", "USER_MENTIONS_IN_MEETUP_COMMENT"
    };

    /**
     * Each of these eight names also appears in allNotificationTypes, so this array is a subset of
     * that one.
     */
    public static String[] socialNotificationTypes = {
            "FOLLOW", "FOLLOW_POST", "COMMENT_ON_POST", "LIKE_POST_COMMENT", "INVITEE_NOTIF",
            "MEETUP_JOIN", "MEETUP_COMMENT", "MEETUP_JOIN_REQUEST"
    };
}
