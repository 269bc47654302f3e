package com.norvatia.ml.wrapper.oauth;

import com.norvatia.ml.wrapper.redis.Redis;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.params.SetParams;

/**
 * Shares one access token between processes through the Redis cluster: the first to find no token
 * takes the lock, refreshes and stores the token; the others wait for it.
 */
public class OAuthRefreshTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(OAuthRefreshTask.class.getName());

    /**
     * The lock expires after 30 s, so if a holder stops before del, others can take it again.
     */
    private static final long LOCK_EXPIRY_SECONDS = 30;
    /**
     * Under an hour, as the timer's refresh period.
     */
    private static final long TOKEN_EXPIRY_SECONDS = 59 * 60;
    /**
     * Waiters give up after 30 s, reading every 100 ms, so about 300 reads at most.
     */
    private static final long WAIT_MILLIS = 30 * 1000;
    private static final long POLL_MILLIS = 100;

    private final OAuth2 oauth;
    private final String lockName;
    private final String tokenName;

    public OAuthRefreshTask(OAuth2 oauth, String lockName, String tokenName) {
        this.oauth = oauth;
        this.lockName = lockName;
        this.tokenName = tokenName;
    }

    /**
     * Takes the stored token, or refreshes and stores it under the lock, or waits a bounded time
     * for the lock holder to store it; then the OAuth2 object hands that token out. Failures are
     * logged, not thrown.
     */
    @Override
    public void run() {
        try {
            JedisCluster cluster = Redis.getCluster();
            String token = cluster.get(tokenName);
            if (token == null) {
                // NX with EX takes the lock and sets its expiry in one command. It answers "OK"
                // only when no one held the lock; otherwise it gives null.
                if ("OK".equals(cluster.set(lockName, "locked", SetParams.setParams().nx().ex(LOCK_EXPIRY_SECONDS)))) {
                    try {
                        token = oauth.refresh();
                        cluster.setex(tokenName, TOKEN_EXPIRY_SECONDS, token);
                    } finally {
                        // Released even when refresh throws, so others need not sit out the lock
                        // expiry; the IOException is still logged below.
                        cluster.del(lockName);
                    }
                } else {
                    long deadline = System.currentTimeMillis() + WAIT_MILLIS;
                    // The token is read before the deadline is checked, so there is one last read
                    // even when the time is up.
                    while ((token = cluster.get(tokenName)) == null && System.currentTimeMillis() < deadline) {
                        Thread.sleep(POLL_MILLIS);
                    }
                }
            }
            if (token == null) {
                LOGGER.log(Level.SEVERE, "No access token appeared under {0}", tokenName);
            } else {
                oauth.setAccessToken(token);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. The wait ends without a token, and nothing is logged.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(Level.SEVERE, "Cannot get the shared access token", ex);
        }
    }
}
