/*
 * Starts a redis-server process as a one-node cluster on a free loopback port, plus the local
 * Stratus HTTPS server, then checks both ways OAuthRefreshTask gets a token: reusing the one
 * StratusClient stored in Redis, and waiting while another holder keeps the lock. Redis keys
 * written by one test stay for the next, since the server runs for the whole class.
 */
package com.norvatia.ml.wrapper.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvatia.ml.wrapper.StandIn;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.stratus.StratusClient;
import com.sun.net.httpserver.HttpsServer;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Runs against Debian's redis-server, started here as a single-node cluster on loopback.
 */
public class OAuthRefreshTaskTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process redis;
    private static HttpsServer server;

    @BeforeClass
    public static void startRedisAndStandIn() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port; the socket closes so redis-server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String dir = folder.newFolder("redis").getPath();
        // Snapshots are off (--save ""), and nodes.conf and the data go into the temporary folder.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--cluster-enabled", "yes", "--cluster-config-file", dir + "/nodes.conf", "--dir", dir, "--save", "")
                .redirectOutput(folder.newFile("redis.log")).redirectErrorStream(true).start();
        // Connections are refused until redis-server listens; the exception is rethrown on the
        // attempt where tries reaches 101, after about ten seconds of 100 ms sleeps.
        for (int tries = 0; ; tries++) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                // A cluster node serves no keys until all 16384 slots are assigned, so this single
                // node takes them all, and the loop waits for cluster_state:ok.
                jedis.clusterAddSlotsRange(0, 16383);
                while (!jedis.clusterInfo().contains("cluster_state:ok")) {
                    Thread.sleep(100);
                }
                break;
            } catch (JedisConnectionException ex) {
                if (tries > 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        // Jediscluster reads "<prefix>.hostandport", so this serves the prefix "redis.cluster".
        System.setProperty("redis.cluster.hostandport", "127.0.0.1:" + port);
        // Started after Redis is ready and before any test touches StratusClient, as StandIn
        // requires.
        server = StandIn.start(folder.getRoot());
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        redis.destroy();
    }

    @Test
    public void stratusClientSharesOneTokenThroughRedis() throws Exception {
        // Creating a bucket makes StratusClient load and obtain its token; the token it hands out
        // must equal the one stored under stratus.access_token.
        assertTrue(StratusClient.createBucket("shared", false, true, StratusClient.BucketACL.PRIVATE_READ));
        String token = Redis.getCluster().get("stratus.access_token");
        assertEquals("Bearer " + token, StratusClient.oauth.getAccessToken());

        OAuth2 fresh = new OAuth2(StratusClient.CLIENT_ID, StratusClient.CLIENT_SECRET, StratusClient.REFRESH_TOKEN, StratusClient.ACCOUNTS_DOMAIN);
        // The token key already holds a value, so the task takes it without refreshing; a refresh
        // would have returned a new random token and failed the equality.
        new OAuthRefreshTask(fresh, "stratus.lock", "stratus.access_token").run();
        assertEquals("Bearer " + token, fresh.getAccessToken());
    }

    @Test(timeout = 20000)
    public void waitsForTheLockHoldersToken() throws Exception {
        JedisCluster cluster = Redis.getCluster();
        // The lock is held without expiry, so the task's set-if-absent fails and it polls; the
        // writer stores the token after 500 ms, well inside the task's 30-second wait and the
        // 20-second test timeout.
        cluster.set("test.lock", "held");
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                return;
            }
            cluster.set("test.token", "written-by-another");
        });
        writer.start();
        OAuth2 oauth = new OAuth2(StratusClient.CLIENT_ID, StratusClient.CLIENT_SECRET, StratusClient.REFRESH_TOKEN, StratusClient.ACCOUNTS_DOMAIN);
        new OAuthRefreshTask(oauth, "test.lock", "test.token").run();
        assertEquals("Bearer written-by-another", oauth.getAccessToken());
    }
}
