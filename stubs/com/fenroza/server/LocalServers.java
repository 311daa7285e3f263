package com.fenroza.server;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Starts, once per process, the local replacements (written for this project) of the app's
 * servers on ports of this machine, and points the app at them through the setting
 * fenroza.servers (see com.fenroza.app.ServerAddress): the HTTP server on the port it names, the
 * chat socket.io server on the next one.
 */
public final class LocalServers {

    public static final String SETTING = "fenroza.servers";

    private static RestServer rest;
    private static int port;

    private LocalServers() {
    }

    /**
     * Starts the servers unless they run already, and points the setting at them; returns the HTTP
     * server. (Robolectric runs tests in more than one class loader, each with servers of its own:
     * the setting names those of the one that started last.)
     */
    public static synchronized RestServer start() throws IOException {
        if (rest == null) {
            port = freePair();
            rest = new RestServer();
            PollRoutes.register(rest);
            PostRoutes.register(rest);
            FeedRoutes.register(rest);
            AccountRoutes.register(rest);
            PushRoutes.register(rest);
            SdkRoutes.register(rest);
            ChatRoutes.register(rest);
            ProfileRoutes.register(rest);
            MeetupRoutes.register(rest);
            EventRoutes.register(rest);
            SearchRoutes.register(rest);
            Catalogue.register(rest, "http://127.0.0.1:" + port);
            Catalogue.settings(rest);
            rest.start(port);
            SocketServer.start(rest.store, port + 1);
        }
        System.setProperty(SETTING, "http://127.0.0.1:" + port);
        return rest;
    }

    /** A free port whose next port is free too. */
    private static int freePair() throws IOException {
        for (int attempt = 0; attempt < 50; attempt++) {
            int port;
            try (ServerSocket first = new ServerSocket(0)) {
                port = first.getLocalPort();
            }
            try (ServerSocket second = new ServerSocket(port + 1)) {
                return port;
            } catch (IOException taken) {
                // Try another pair.
            }
        }
        throw new IOException("no two free ports in a row");
    }
}
