/*
 * String constants for match filters; all and collegeStudent share their strings with the
 * VisibilityType constants of the same names.
 */
package com.fenroza.app;

public final class MatchFilterType {
    public static String all = "ALL";
    public static String collegeStudent = "COLLEGE_STUDENT";
    public static String likeminded = "LIKEMINDED";
    public static String friend = "FRIEND";
    public static String percentageMatch = "PERCENTAGE_MATCH";
    public static String locationCity = "LOCATION_CITY";
    public static String onlyWorldwide = "ONLY_WORLDWIDE";
}
