/*
 * String constants for visibility types: all, collegeStudent and invite.
 */
package com.fenroza.app;

public final class VisibilityType {
    public static String all = "ALL";
    public static String collegeStudent = "COLLEGE_STUDENT";
    public static String invite = "INVITE";
}
