package net.torvonia.app.xstapp;

import server.SchoolServer;

/**
 * Robolectric takes this in place of XSTApp (Test + the manifest's application name): it starts the
 * backend stand-in once for the test JVM and points the app at it (API host and update download) before the app reads them.
 */
public class TestXSTApp extends XSTApp {

    static SchoolServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            try {
                server = SchoolServer.start(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            System.setProperty("xst.api.host", "127.0.0.1:" + server.port());
            System.setProperty("xst.update.url", "http://127.0.0.1:" + server.port() + "/xst.apk");
        }
        super.onCreate();
    }
}
