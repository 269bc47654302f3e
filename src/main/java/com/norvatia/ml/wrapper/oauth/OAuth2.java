package com.norvatia.ml.wrapper.oauth;

import com.zoho.conf.Configuration;

import java.io.IOException;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets an OAuth access token from the accounts server with a refresh-token grant and keeps it.
 * Each run refreshes the token, so it can be scheduled on a timer.
 */
public class OAuth2 extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(OAuth2.class.getName());

    public static final String TOKEN_URI = "/oauth/v2/token";

    /**
     * Its own client, not StratusClient's: the timer thread must not wait on StratusClient's class
     * initialisation, which itself waits for the first token.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

    /**
     * Configuration key names; their values are read on each refresh.
     */
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private final String accountsDomain;

    /**
     * Volatile because the timer thread writes it while other threads read it. It is null until
     * the first refresh or setAccessToken, and getAccessToken then gives "Bearer null", as
     * StratusClientStartTest expects.
     */
    private volatile String accessToken;

    /**
     * Set under this object's lock before notifyAll, so a waiter that checks it under the same
     * lock cannot miss the wake-up.
     */
    private volatile boolean ran;

    public OAuth2(String clientId, String clientSecret, String refreshToken, String accountsDomain) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        this.accountsDomain = accountsDomain;
    }

    /**
     * Refreshes the token, then wakes whoever waits on this object, also when the refresh failed.
     */
    @Override
    public void run() {
        // Only these two are caught. Any other exception leaves ran unset, skips the notify and
        // leaves run.
        try {
            refresh();
        } catch (IOException | JSONException ex) {
            LOGGER.log(Level.SEVERE, "Cannot refresh the access token", ex);
        }
        // Reached after a failed refresh too, so waiters wake either way and must check the token
        // themselves.
        synchronized (this) {
            ran = true;
            notifyAll();
        }
    }

    /**
     * True once a run has finished, whether or not its refresh succeeded.
     */
    public boolean hasRun() {
        return ran;
    }

    /**
     * Posts the refresh-token grant to the accounts server, keeps the access token it answers and
     * returns it.
     */
    public String refresh() throws IOException {
        // The settings are read again on each call, so a changed value takes effect on the next
        // refresh.
        HttpPost request = new HttpPost("https://" + Configuration.getString(accountsDomain) + TOKEN_URI);
        request.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("grant_type", "refresh_token"),
                new BasicNameValuePair("client_id", Configuration.getString(clientId)),
                new BasicNameValuePair("client_secret", Configuration.getString(clientSecret)),
                new BasicNameValuePair("refresh_token", Configuration.getString(refreshToken)))));
        // try-with-resources closes the response after the body is read, even on the error path.
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());
            // A non-200 answer keeps the previous token. The body goes into the message to show
            // the server's reason.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Token request failed; status : " + status + " " + body);
            }
            // A 200 without access_token throws JSONException, and the previous token is kept.
            accessToken = new JSONObject(body).getString("access_token");
            return accessToken;
        }
    }

    /**
     * Hands out a token got elsewhere, such as the one shared through Redis.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The value of an Authorization header: "Bearer " and the token.
     */
    public String getAccessToken() {
        return "Bearer " + accessToken;
    }
}
