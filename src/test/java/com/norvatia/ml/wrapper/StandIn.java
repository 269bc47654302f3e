package com.norvatia.ml.wrapper;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import stratus.StratusStandIn;

/**
 * Starts the Stratus stand-in on a free port and points the settings and the trust store at it;
 * call it before StratusClient loads.
 */
public class StandIn {

    public static HttpsServer start(File folder) throws Exception {
        String keystore = new File(folder, "stand-in.p12").getPath();
        // Port 0 lets the OS pick a free port; the server's address gives the real one.
        HttpsServer server = StratusStandIn.start(0, keystore);
        String domain = "localhost:" + server.getAddress().getPort();
        // Both domains point at the one server, which answers token and storage requests alike.
        System.setProperty("stratus.internal.domain", domain);
        System.setProperty("accounts.internal.domain", domain);
        System.setProperty("stratus.client_id", "client");
        System.setProperty("stratus.client_secret", "secret");
        System.setProperty("stratus.refresh_token", "refresh");
        // The JVM reads these when the default SSL context is first built, so they must be set
        // before the first HTTPS call.
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", StratusStandIn.STORE_PASSWORD);
        return server;
    }
}
