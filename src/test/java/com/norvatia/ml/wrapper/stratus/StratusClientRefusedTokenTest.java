/*
 * Starts the local server but removes the refresh token, so every token request is refused with
 * 400, and checks that StratusClient still loads. Calls made with no valid token then throw
 * MLException, and a direct refresh throws IOException.
 */
package com.norvatia.ml.wrapper.stratus;

import static org.junit.Assert.assertThrows;

import com.norvatia.ml.wrapper.StandIn;
import com.norvatia.ml.wrapper.exception.MLException;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StratusClientRefusedTokenTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static HttpsServer server;

    @BeforeClass
    public static void startStandInWithoutRefreshToken() throws Exception {
        server = StandIn.start(folder.getRoot());
        // Cleared after StandIn.start sets it and before StratusClient loads;
        // Configuration.getString then gives null, so the grant carries no usable refresh_token.
        System.clearProperty(StratusClient.REFRESH_TOKEN);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @Test(timeout = 60000)
    public void startsAndCallsFailWhenTheTokenIsRefused() {
        assertThrows(MLException.class, () -> StratusClient.createBucket("refused", false, true, StratusClient.BucketACL.PRIVATE_READ));
        assertThrows(MLException.class, () -> StratusClient.isBucketExists("refused"));
        assertThrows(IOException.class, () -> StratusClient.oauth.refresh());
    }
}
