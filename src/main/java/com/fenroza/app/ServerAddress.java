package com.fenroza.app;

/**
 * Where the app's servers are. Each address stays the one fixed in the code unless the setting
 * fenroza.servers (a system property) names a base URL such as http://127.0.0.1:8470: then every
 * server is looked for there, each under its own path, and the chat socket.io server on the next
 * port. The local replacements in stubs/ answer there.
 */
public final class ServerAddress {

    public static final String SETTING = "fenroza.servers";

    private ServerAddress() {
    }

    /** The fixed address, or the setting's base followed by path. */
    public static String of(String fixed, String path) {
        String base = System.getProperty(SETTING);
        return base == null || base.isEmpty() ? fixed : base + path;
    }

    /** The fixed socket.io address, or the setting's host on the port after the setting's. */
    public static String socket(String fixed) {
        String base = System.getProperty(SETTING);
        if (base == null || base.isEmpty()) {
            return fixed;
        }
        int colon = base.lastIndexOf(':');
        return base.substring(0, colon + 1) + (Integer.parseInt(base.substring(colon + 1)) + 1);
    }
}
