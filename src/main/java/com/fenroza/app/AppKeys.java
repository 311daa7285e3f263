/*
 * Holds one public, static, reassignable string named secretKey.
 */
package com.fenroza.app;

public final class AppKeys {
    public static String secretKey = "<SECRET_KEY>";
}
